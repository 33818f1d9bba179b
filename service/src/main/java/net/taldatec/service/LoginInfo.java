/*
 * Mutable holder pairing a numeric user id with a user name; the getters and setters do no checks,
 * so either value may be null.
 */
package net.taldatec.service;

/**
 * Who logged in to an object stream.
 */
public class LoginInfo {

    private Integer userId;
    private String userNm;

    public Integer getUserId() {
        return (this.userId);
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public String getUserNm() {
        return (this.userNm);
    }

    public void setUserNm(String userNm) {
        this.userNm = userNm;
    }
}
