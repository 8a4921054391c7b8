/*
 * Stand-in for the FTP host that sync.FtpProcess reads the dynamic service address from (tests
 * and local runs only): a real Apache FtpServer whose user's home folder holds
 * public_html/ips/<uniqueCode> containing "127.0.0.1:<service port>".
 */
package backoffice;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FtpHost {

    /** args: uniqueCode servicePort [ftpPort, default 21 as FtpProcess uses] [user=fina] [password=fina] */
    public static void main(String[] args) throws Exception {
        start(args.length > 2 ? Integer.parseInt(args[2]) : 21, args.length > 3 ? args[3] : "fina",
                args.length > 4 ? args[4] : "fina", args[0], Integer.parseInt(args[1]));
        System.out.println("FTP stand-in serving public_html/ips/" + args[0]);
    }

    public static FtpServer start(int port, String user, String password, String uniqueCode, int servicePort) throws Exception {
        File ips = new File(Files.createTempDirectory("ftphost").toFile(), "public_html/ips");
        if (!ips.mkdirs()) throw new IllegalStateException("cannot create " + ips);
        Files.write(new File(ips, uniqueCode).toPath(), ("127.0.0.1:" + servicePort).getBytes(StandardCharsets.UTF_8));

        BaseUser account = new BaseUser();
        account.setName(user);
        account.setPassword(password);
        account.setHomeDirectory(ips.getParentFile().getParent());
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        users.save(account);

        ListenerFactory listener = new ListenerFactory();
        listener.setPort(port);
        FtpServerFactory factory = new FtpServerFactory();
        factory.addListener("default", listener.createListener());
        factory.setUserManager(users);
        FtpServer server = factory.createServer();
        server.start();
        return server;
    }
}
