// Stand-in for the download site, not the real one: serves the files under FOLDER
// at their paths and answers 404 for a missing one. The installer reaches it as
// its HTTP proxy: java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT -jar ...
// Usage: java stubs/download_site.java PORT FOLDER   (PORT 0: any free port)
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

class download_site {
    public static void main(String[] args) throws Exception {
	File folder=new File(args[1]);
	HttpServer server=HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
	server.createContext("/", ex -> {
		File f=new File(folder, ex.getRequestURI().getPath());
		if (f.isFile()) {
		    ex.sendResponseHeaders(200, f.length());
		    try (OutputStream out=ex.getResponseBody()) {
			Files.copy(f.toPath(), out);
		    }
		} else {
		    ex.sendResponseHeaders(404, -1);
		}
		ex.close();
	    });
	server.start();
	System.out.println("Serving "+folder.getAbsolutePath()+" on port "+server.getAddress().getPort());
    }
}
