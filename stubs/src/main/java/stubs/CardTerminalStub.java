// Stands in for the card payment terminal (a device): a thread watching el-pay-dir for infile.001
// (Name:Wert lines); carries out Funktion 00 pay, 01 cancel, 99 end of day, 97 diagnosis and writes
// outfile.001 (protocol lines, then Druckzeile: receipt lines for dealer and customer) as ElPay5Servlet.parse reads it.
package stubs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

public class CardTerminalStub extends Thread {
	private final File dir;
	private final Map<Integer, Integer> receipts = new HashMap<Integer, Integer>(); // open receipt -> amount
	private int receiptNo;
	private int payCount, paySum, cancelCount, cancelSum; // since the last end of day

	public CardTerminalStub(File dir) {
		super("card-terminal-stub");
		this.dir = dir;
		this.setDaemon(true);
	}

	@Override
	public void run() {
		this.dir.mkdirs();
		File in = new File(this.dir, "infile.001");
		while (!this.isInterrupted()) {
			try {
				if (in.exists()) {
					Map<String, String> req = new HashMap<String, String>();
					for (String line : Files.readAllLines(in.toPath(), StandardCharsets.ISO_8859_1)) {
						int p = line.indexOf(':');
						if (p > 0) {
							req.put(line.substring(0, p).trim(), line.substring(p + 1).trim());
						}
					}
					Files.delete(in.toPath());
					Path tmp = new File(this.dir, "outfile.001.part").toPath();
					String out;
					try {
						out = this.answer(req);
					} catch (RuntimeException ex) {
						out = "Ergebnis:05\r\nErgebnistext:Fehler " + ex.getMessage() + "\r\n";
					}
					Files.write(tmp, out.getBytes(StandardCharsets.ISO_8859_1));
					Files.move(tmp, new File(this.dir, "outfile.001").toPath(), StandardCopyOption.ATOMIC_MOVE);
				}
				Thread.sleep(100);
			} catch (InterruptedException ex) {
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}

	private String answer(Map<String, String> req) {
		String f = req.getOrDefault("Funktion", "");
		int amt = req.containsKey("Betrag") ? Integer.parseInt(req.get("Betrag")) : 0;
		String card = "kk".equals(req.get("Zahlart")) ? "Kreditkarte" : "girocard";
		if (f.equals("00") && amt > 0) {
			this.receipts.put(++this.receiptNo, amt);
			this.payCount++;
			this.paySum += amt;
			return (note("Zahlung erfolgt", this.receiptNo, amt, card));
		}
		if (f.equals("01")) {
			int no = Integer.parseInt(req.getOrDefault("Beleg", "0"));
			if (!Integer.valueOf(amt).equals(this.receipts.get(no))) {
				return ("Ergebnis:05\r\nErgebnistext:Storno abgelehnt\r\nBeleg:" + no + "\r\nBetrag:" + amt + "\r\n");
			}
			this.receipts.remove(no);
			this.cancelCount++;
			this.cancelSum += amt;
			return (note("Storno erfolgt", no, amt, card));
		}
		if (f.equals("99")) {
			String s = "Ergebnis:00\r\nErgebnistext:Kassenschnitt erfolgt\r\nAnzahl:" + (this.payCount + this.cancelCount)
				+ "\r\nBetrag:" + (this.paySum - this.cancelSum) + "\r\nDruckzeile:H;Kassenschnitt\r\nDruckzeile:H;Zahlungen "
				+ this.payCount + " " + eur(this.paySum) + "\r\nDruckzeile:H;Stornos " + this.cancelCount + " "
				+ eur(this.cancelSum) + "\r\nDruckzeile:H;Summe " + eur(this.paySum - this.cancelSum) + "\r\n";
			this.receipts.clear();
			this.payCount = this.paySum = this.cancelCount = this.cancelSum = 0;
			return (s);
		}
		if (f.equals("97")) {
			return ("Ergebnis:00\r\nErgebnistext:Diagnose erfolgreich\r\nDruckzeile:H;Diagnose\r\nDruckzeile:H;Terminal bereit\r\n");
		}
		return ("Ergebnis:05\r\nErgebnistext:Funktion " + f + " abgelehnt\r\n");
	}

	private static String note(String text, int no, int amt, String card) {
		String body = "Druckzeile:H;" + card + "\r\nDruckzeile:H;Beleg-Nr. " + no + "\r\nDruckzeile:H;Betrag " + eur(amt)
			+ "\r\nDruckzeile:H;" + text + "\r\n";
		return ("Ergebnis:00\r\nErgebnistext:" + text + "\r\nBeleg:" + no + "\r\nBetrag:" + amt + "\r\nDruckzeile:H;Haendlerbeleg\r\n"
			+ body + "Druckzeile:S;Kundenbeleg\r\nDruckzeile:H;Kundenbeleg\r\n" + body);
	}

	private static String eur(int cent) {
		return (String.format("%d,%02d EUR", cent / 100, Math.abs(cent % 100)));
	}
}
