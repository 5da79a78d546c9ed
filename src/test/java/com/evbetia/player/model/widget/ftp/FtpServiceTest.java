package com.evbetia.player.model.widget.ftp;

import static org.junit.Assert.*;

import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.IContentCacheManager;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the FTPS server's TLS (MINA) fails on Conscrypt
public class FtpServiceTest {
    /**
     * Service names as getFtpService takes them; the lowercase "ftp" is refused with
     * NotImplementedException at the end of the listing test, so the case matters.
     */
    private static final String[] PROTOCOLS = {"FTP", "FTPS", "SFTP"};
    /**
     * Base modification time in milliseconds and a whole number of seconds (1_600_000_000 s), so
     * SFTP's times in seconds multiplied by 1000 give back exactly T and T + 60_000 in the listing
     * test.
     */
    private static final long T = 1_600_000_000_000L;
    @ClassRule
    public static final TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The dir folder under the temporary root; both servers serve that root, so the remote path
     * /dir in info reaches this folder on every protocol.
     */
    private static File dir;
    private static FtpServer ftpServer;
    private static SshServer sshServer;
    /**
     * Written by the ftplet on a server thread at each FTP or FTPS login and read on the test
     * thread, hence volatile; it holds the secure flag of the latest login only.
     */
    private static volatile boolean tlsLogin;
    /**
     * Matches the one account both servers accept, u with password p.
     */
    private final FtpConnectionInfo info = new FtpConnectionInfo("127.0.0.1", "u", "p", "/dir");
    private FtpServiceFactory factory;
    private IContentCacheManager cache;

    // One FTP listener on 21 serves FTP and explicit FTPS; SFTP on 22; both serve the same folder.
    @BeforeClass
    public static void startServers() throws Exception {
        File root = tmp.getRoot(), keystore = new File(root, "ks.p12");
        dir = new File(root, "dir");
        // The keystore does not exist yet; keytool from the running JDK creates it with one
        // self-signed RSA key, and a nonzero exit code fails the class before any server starts.
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keyalg", "RSA", "-dname", "CN=localhost", "-storetype", "PKCS12", "-keystore", keystore.getPath(),
                "-storepass", "secret").inheritIO().start().waitFor());
        SslConfigurationFactory ssl = new SslConfigurationFactory();
        ssl.setKeystoreFile(keystore);
        ssl.setKeystorePassword("secret");
        ssl.setKeystoreType("PKCS12");
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Fixed ports 21 and 22: the test needs them free, and on many systems binding below 1024
        // needs extra rights.
        listener.setPort(21);
        listener.setSslConfiguration(ssl.createSslConfiguration());
        FtpServerFactory server = new FtpServerFactory();
        server.addListener("default", listener.createListener());
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName("u");
        user.setPassword("p");
        // The home is the temporary root, not dir, so the user sees dir as /dir, as on the SFTP
        // server's virtual root.
        user.setHomeDirectory(root.getPath());
        users.save(user);
        server.setUserManager(users);
        // Records at each login whether the control connection was already on TLS; the listing
        // test expects true after FTPS and false after plain FTP.
        server.setFtplets(new HashMap<>(Map.of("tls", new DefaultFtplet() {
            @Override
            public FtpletResult onLogin(FtpSession session, FtpRequest request) {
                tlsLogin = session.isSecure();
                return null;
            }
        })));
        ftpServer = server.createServer();
        ftpServer.start();
        startSftp();
    }

    // each start makes a new host key
    private static void startSftp() throws Exception {
        sshServer = SshServer.setUpDefaultServer();
        sshServer.setHost("127.0.0.1");
        sshServer.setPort(22);
        sshServer.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // Only u with password p gets in, the same account as on the FTP server.
        sshServer.setPasswordAuthenticator((u, p, s) -> "u".equals(u) && "p".equals(p));
        sshServer.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        // Rooted at the temporary folder, so /dir is the same folder the FTP user sees.
        sshServer.setFileSystemFactory(new VirtualFileSystemFactory(tmp.getRoot().toPath()));
        sshServer.start();
    }

    @AfterClass
    public static void stopServers() throws Exception {
        ftpServer.stop();
        // true stops at once instead of waiting for open sessions to end.
        sshServer.stop(true);
    }

    @Before
    public void setUp() throws Exception {
        // A fresh context, factory and cache for each test; the reload test also calls setUp again
        // for each protocol to bring back the files it deletes.
        AndroidAppContext appContext = new AndroidAppContext(RuntimeEnvironment.getApplication());
        factory = new FtpServiceFactory(appContext);
        cache = appContext.getCacheManager();
        // sub appears only in the SFTP listing, which also keeps the . and .. entries.
        new File(dir, "sub").mkdirs();
        // b.txt is written before a.txt, so a listing in creation order would not come out sorted
        // by name; the texts give sizes 11 and 5.
        put("b.txt", "second file", T + 60_000);
        put("a.txt", "first", T);
    }

    private static void put(String name, String text, long time) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), text.getBytes());
        // setLastModified reports failure as false, so a file system that cannot set the time
        // fails here rather than in a later comparison.
        assertTrue(f.setLastModified(time));
    }

    private FtpEntry listed(IFtpService service, String name) throws Exception {
        // Goes through the service's own JSON round trip and gives null when no entry has that
        // name.
        for (FtpEntry e : service.fromJson(service.listAsJson(info))) if (e.name.equals(name)) return e;
        return null;
    }

    private String cached(String key) throws Exception {
        // Keys are protocol names in these tests, so each protocol's download lands in its own
        // cache file.
        return new String(Files.readAllBytes(cache.getCachedFile(key).toPath()));
    }

    @Test
    public void listsFolderSortedAndReadsListBack() throws Exception {
        for (String p : PROTOCOLS) {
            IFtpService service = factory.getFtpService(p);
            long unit = p.equals("SFTP") ? 1000 : 1; // SFTP times are seconds, FTP's milliseconds
            StringBuilder s = new StringBuilder();
            for (FtpEntry e : service.fromJson(service.listAsJson(info)))
                s.append(e.name).append(e.name.endsWith(".txt") ? " " + e.size + " " + e.timestamp * unit : "").append(';');
            String files = "a.txt 5 " + T + ";b.txt 11 " + (T + 60_000) + ";";
            // For SFTP, a.txt comes back with time 1_600_000_000, which times 1000 gives T.
            assertEquals(p, p.equals("SFTP") ? ".;..;" + files + "sub;" : files, s.toString());
            // tlsLogin holds the login made by the listing just above.
            if (!p.equals("SFTP")) assertEquals(p, p.equals("FTPS"), tlsLogin);
        }
        assertThrows(NotImplementedException.class, () -> factory.getFtpService("ftp"));
    }

    @Test
    public void loadsListedFileIntoCache() throws Exception {
        for (String p : PROTOCOLS) {
            IFtpService service = factory.getFtpService(p);
            FtpEntry a = listed(service, "a.txt");
            FtpBinaryUpdateHandler handler = new FtpBinaryUpdateHandler();
            // A one-element array so the lambda can write it; -1 shows the listener was never
            // called, and the last value must end at 5, the byte count of "first".
            long[] progress = {-1};
            handler.setProgressListener(v -> progress[0] = v);
            // The last argument is the cache key, here the protocol name.
            service.loadData(a, info, handler, p);
            assertEquals(p, "first", cached(p));
            // The cache keeps the listed entry's own timestamp, in that protocol's units, not the
            // time of the download.
            assertEquals(p, a.timestamp, cache.getModifiedTimestamp(p));
            assertEquals(p, 5, progress[0]);
            assertFalse(p, handler.isDownloadFailed());
        }
    }

    // SFTP: the host key seen first is kept, and a server answering with another key is refused
    @Test
    public void sftpRefusesChangedHostKey() throws Exception {
        IFtpService sftp = factory.getFtpService("SFTP");
        assertNotNull(listed(sftp, "a.txt"));
        // Restarting on the same address and port gives the server a new host key; it keeps
        // running with that key after this test.
        sshServer.stop(true);
        startSftp();
        assertThrows(IOException.class, () -> sftp.listAsJson(info));
    }

    @Test
    public void reloadsOnlyChangedAndKeepsRemovedFiles() throws Exception {
        for (String p : PROTOCOLS) {
            // Restores a.txt and b.txt, which the previous protocol's round deleted.
            setUp();
            IFtpService service = factory.getFtpService(p);
            FtpBinaryUpdateHandler handler = new FtpBinaryUpdateHandler();
            service.loadData(listed(service, "a.txt"), info, handler, p);
            // same size and time on the server: not transferred, the old bytes stay
            put("a.txt", "FIRST", T);
            // "FIRST" has the same 5 bytes as "first" and the time stays T, so only content
            // differs; the cache still holding "first" shows that content is not compared.
            service.loadData(listed(service, "a.txt"), info, handler, p);
            assertEquals(p, "first", cached(p));
            assertFalse(p, handler.isDownloadFailed());
            // newer on the server: loaded again, with its new time
            put("a.txt", "FIRST", T + 120_000);
            FtpEntry changed = listed(service, "a.txt");
            service.loadData(changed, info, handler, p);
            assertEquals(p, "FIRST", cached(p));
            assertEquals(p, changed.timestamp, cache.getModifiedTimestamp(p));
            // listed newer, then removed: the cached copy stays
            put("a.txt", "first again", T + 180_000);
            // The entry is taken while the file exists, and the file is deleted before loadData
            // runs.
            FtpEntry removed = listed(service, "a.txt");
            assertTrue(new File(dir, "a.txt").delete());
            try {
                service.loadData(removed, info, handler, p);
            } catch (Exception e) {
                // these servers answer a missing file with an error, which the services pass on
            }
            assertEquals(p, "FIRST", cached(p));
            // removed with nothing cached: throws
            FtpEntry b = listed(service, "b.txt");
            assertTrue(new File(dir, "b.txt").delete());
            // b.txt was never loaded under p + "-b", so there is no cached copy to fall back on;
            // the next line shows the failed transfer leaves no file behind.
            assertThrows(p, Exception.class, () -> service.loadData(b, info, handler, p + "-b"));
            assertFalse(p, cache.getCachedFile(p + "-b").exists());
        }
    }
}
