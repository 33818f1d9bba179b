-- The POS database of the satellite (Derby). One statement ends at each ';' at the end of a line.

create table users (
	login_nm varchar(60) not null,
	password varchar(60),
	primary key (login_nm)
);

create table employees (
	employee_no integer not null,
	company_no integer,
	employee_nm varchar(100),
	employee_nick_nm varchar(60),
	pincode varchar(20),
	primary key (employee_no)
);

create table contacts (
	tenant_no integer not null,
	contact_no integer not null,
	salutation varchar(30),
	title varchar(30),
	first_nm varchar(60),
	contact_nm varchar(100),
	street varchar(100),
	postal_cd varchar(10),
	city varchar(60),
	country_cd varchar(3),
	phone varchar(40),
	mobile varchar(40),
	email varchar(100),
	primary key (tenant_no, contact_no)
);

create table customer_groups (
	tenant_no integer not null,
	company_no integer not null,
	customer_group_no integer not null,
	customer_group_nm varchar(60),
	primary key (tenant_no, company_no, customer_group_no)
);

create table customer_roles (
	tenant_no integer not null,
	company_no integer not null,
	contact_no integer not null,
	customer_group_no integer,
	group_role integer,
	birthday date,
	comment varchar(1000),
	unselectable smallint,
	primary key (tenant_no, company_no, contact_no)
);

create table sales_invs (
	tenant_no integer not null,
	pos_cd varchar(20) not null,
	sales_inv_id integer not null,
	company_no integer,
	department_no integer,
	businessunit_no integer,
	sales_inv_type integer,
	sales_inv_ts timestamp,
	customer_no integer,
	total_gross_price double,
	canceled smallint,
	primary key (tenant_no, pos_cd, sales_inv_id)
);

create table sales_inv_positions (
	tenant_no integer not null,
	pos_cd varchar(20) not null,
	sales_inv_id integer not null,
	sales_inv_position_id integer not null,
	company_no integer,
	department_no integer,
	sales_dln_id integer,
	item_cd varchar(30),
	item_nm varchar(100),
	amount integer,
	position_gross_price double,
	employee_nm varchar(100),
	stockable smallint,
	is_package smallint,
	parent_position_id integer,
	primary key (tenant_no, pos_cd, sales_inv_id, sales_inv_position_id)
);

create table sales_dlns (
	tenant_no integer not null,
	pos_cd varchar(20) not null,
	sales_dln_id integer not null,
	company_no integer,
	department_no integer,
	businessunit_no integer,
	primary key (tenant_no, pos_cd, sales_dln_id)
);

create table sales_dln_positions (
	tenant_no integer not null,
	pos_cd varchar(20) not null,
	sales_dln_id integer not null,
	sales_dln_position_id integer not null,
	item_cd varchar(30),
	primary key (tenant_no, pos_cd, sales_dln_id, sales_dln_position_id)
);

create table sales_dln_pos_work_records (
	tenant_no integer not null,
	pos_cd varchar(20) not null,
	company_no integer,
	sales_dln_id integer not null,
	sales_dln_position_id integer not null,
	work_record_no integer not null,
	operating_employee_nm varchar(100),
	primary key (tenant_no, pos_cd, sales_dln_id, sales_dln_position_id, work_record_no)
);

-- item packages: the items a package item is made of, price list instances, the package items' prices
create table item_package_items (
	tenant_no integer not null,
	company_no integer not null,
	package_item_cd varchar(30) not null,
	position_order integer not null,
	item_cd varchar(30) not null,
	amount integer,
	primary key (tenant_no, company_no, package_item_cd, position_order)
);

create table price_list_instances (
	tenant_no integer not null,
	company_no integer not null,
	price_list_instance_no integer not null,
	price_list_instance_nm varchar(100),
	primary key (tenant_no, company_no, price_list_instance_no)
);

create table item_package_prices (
	tenant_no integer not null,
	company_no integer not null,
	package_item_cd varchar(30) not null,
	price_list_instance_no integer not null,
	item_cd varchar(30) not null,
	price double,
	primary key (tenant_no, company_no, package_item_cd, price_list_instance_no, item_cd)
);

-- Servlet: page rights, card payment results, CRS access
-- a user's rights on a page (login_nm = users.login_nm = Session.getUserId(); 1 = allowed)
create table permissions (
	tenant_no integer not null,
	company_no integer not null,
	login_nm varchar(60) not null,
	page_nm varchar(100) not null,
	readable smallint default 0 not null,
	writable smallint default 0 not null,
	primary key (tenant_no, company_no, login_nm, page_nm)
);
-- card payments by the pay service's transaction id; sales_inv_id: the invoice the payment pays
create table ecash_transactions (
	transaction_id varchar(60) not null,
	tenant_no integer,
	pos_cd varchar(20),
	terminal_cd varchar(20),
	transaction_type integer,
	transaction_state varchar(30),
	amount integer,
	note_no varchar(30),
	transaction_ts timestamp,
	sales_inv_id integer,
	primary key (transaction_id)
);
create table crs_settings (
	tenant_no integer not null,
	pos_cd varchar(20) not null,
	url varchar(200),
	saloon_no integer,
	user_id varchar(60),
	password varchar(60),
	primary key (tenant_no, pos_cd)
);

-- customer treatments
create table treatment_groups (
	tenant_no integer not null,
	company_no integer not null,
	treatment_group_no integer not null,
	treatment_group_nm varchar(100),
	sort_no integer,
	primary key (tenant_no, company_no, treatment_group_no)
);

create table treatment_group_fields (
	tenant_no integer not null,
	company_no integer not null,
	treatment_group_no integer not null,
	treatment_group_field_no integer not null,
	treatment_group_field_nm varchar(100),
	sort_no integer,
	primary key (tenant_no, company_no, treatment_group_no, treatment_group_field_no)
);

create table customer_treatments (
	tenant_no integer not null,
	company_no integer not null,
	customer_treatment_id integer not null,
	contact_no integer not null,
	treatment_ts timestamp not null,
	primary key (tenant_no, company_no, customer_treatment_id)
);

create index customer_treatments_contact on customer_treatments (tenant_no, company_no, contact_no, treatment_ts);

create table customer_treatment_groups (
	tenant_no integer not null,
	company_no integer not null,
	customer_treatment_id integer not null,
	treatment_group_no integer not null,
	employee_no integer,
	operating_employee_no integer,
	comment varchar(1000),
	primary key (tenant_no, company_no, customer_treatment_id, treatment_group_no)
);

create table customer_treatment_field_values (
	tenant_no integer not null,
	company_no integer not null,
	customer_treatment_id integer not null,
	treatment_group_no integer not null,
	treatment_group_field_no integer not null,
	field_value varchar(1000),
	primary key (tenant_no, company_no, customer_treatment_id, treatment_group_no, treatment_group_field_no)
);

alter table treatment_group_fields add constraint fk_tgf_group foreign key (tenant_no, company_no, treatment_group_no) references treatment_groups (tenant_no, company_no, treatment_group_no);

alter table customer_treatment_groups add constraint fk_ctg_treatment foreign key (tenant_no, company_no, customer_treatment_id) references customer_treatments (tenant_no, company_no, customer_treatment_id);

alter table customer_treatment_groups add constraint fk_ctg_group foreign key (tenant_no, company_no, treatment_group_no) references treatment_groups (tenant_no, company_no, treatment_group_no);

alter table customer_treatment_field_values add constraint fk_ctfv_entry foreign key (tenant_no, company_no, customer_treatment_id, treatment_group_no) references customer_treatment_groups (tenant_no, company_no, customer_treatment_id, treatment_group_no);

alter table customer_treatment_field_values add constraint fk_ctfv_field foreign key (tenant_no, company_no, treatment_group_no, treatment_group_field_no) references treatment_group_fields (tenant_no, company_no, treatment_group_no, treatment_group_field_no);

-- reports (ContactData): customer contracts with their card, the conditions of a contract, sales credit points
-- a customer's contract (customer_contract_no: the kind of contract, 4 = credit points) from valid_from to valid_to (null: open)
create table customer_contracts (
	tenant_no integer not null,
	customer_no integer not null,
	customer_contract_no integer not null,
	valid_from date not null,
	valid_to date,
	card_no varchar(30),
	card_uid varchar(60),
	primary key (tenant_no, customer_no, customer_contract_no, valid_from)
);
create index customer_contracts_card on customer_contracts (tenant_no, card_uid);
create table contract_conditions (
	tenant_no integer not null,
	customer_contract_no integer not null,
	condition_cd varchar(30) not null,
	condition_nm varchar(100),
	primary key (tenant_no, customer_contract_no, condition_cd)
);
-- points a sales invoice booked for its customer under a contract condition (negative: redeemed)
create table sales_credit_points (
	tenant_no integer not null,
	pos_cd varchar(20) not null,
	sales_inv_id integer not null,
	customer_no integer not null,
	customer_contract_no integer not null,
	condition_cd varchar(30) not null,
	booking_ts timestamp not null,
	points integer not null,
	primary key (tenant_no, pos_cd, sales_inv_id, customer_contract_no, condition_cd)
);
create index sales_credit_points_customer on sales_credit_points (tenant_no, customer_no, customer_contract_no, condition_cd);
