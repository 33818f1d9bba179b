// Stands in for the esafe backup server: the object-stream login (checked against its own user and
// password; the stream sends the Cache, then a Byte every second until the client goes away) and
// the upload of a file with its transaction (a TPosBackupUpload), stored in the folder esafe.dir.
package stubs;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.taldatec.transaction.Cache;

public class EsafeStub extends HttpServlet {

	private static final long serialVersionUID = 1L;

	// an uploaded file with its transaction (the class name only when the class is unknown here)
	public record Upload(Object transaction, File file) {
	}

	private static final List<Upload> UPLOADS = new ArrayList<Upload>();

	private volatile boolean stopped;

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String cmd = req.getParameter("cmd");
		if (!StubServer.setting("esafe.user").equals(req.getParameter("user"))
				|| !StubServer.setting("esafe.password").equals(req.getParameter("password"))) {
			resp.sendError(403);
		} else if ("objLogin".equals(cmd)) {
			resp.setContentType("application/x-java-serialized-object");
			ObjectOutputStream out = new ObjectOutputStream(resp.getOutputStream());
			Object o = new Cache();
			try {
				while (!this.stopped) {
					out.writeUnshared(o);
					out.flush();
					out.reset();
					o = Byte.valueOf((byte) 0);
					Thread.sleep(1000);
				}
			} catch (IOException | InterruptedException e) {
				// the client went away
			}
		} else if ("objUpload".equals(cmd)) {
			// the default resolveClass looks through this class's loader, which holds the transaction classes
			ObjectInputStream in = new ObjectInputStream(req.getInputStream());
			Object t;
			try {
				t = in.readObject();
			} catch (ClassNotFoundException e) {
				// the stream goes on behind an object of an unknown class
				t = e.getMessage();
			}
			try {
				byte[] content = (byte[]) in.readObject();
				String name = "file";
				try {
					name = (String) t.getClass().getMethod("getFileName").invoke(t);
				} catch (ReflectiveOperationException e) {
				}
				synchronized (UPLOADS) {
					File dir = new File(StubServer.setting("esafe.dir"));
					dir.mkdirs();
					File f = new File(dir, UPLOADS.size() + "_" + new File(name).getName());
					Files.write(f.toPath(), content);
					UPLOADS.add(new Upload(t, f));
				}
			} catch (ClassNotFoundException | ClassCastException e) {
				resp.sendError(400, e.toString());
			}
		} else {
			resp.sendError(404);
		}
	}

	@Override
	public void destroy() {
		this.stopped = true;
	}

	public static List<Upload> uploads() {
		synchronized (UPLOADS) {
			return new ArrayList<Upload>(UPLOADS);
		}
	}
}
