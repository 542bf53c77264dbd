/*
 * Stand-in for the bank's back office, which can't be had here: its query API (/executequeryKuldhara) as a small
 * HTTP server over tables kept in memory, seeded from stubs/backoffice/backoffice.json, and its FTP drop
 * (/PMCCSLFTP/) through Apache FtpServer. Both listen on 127.0.0.1.
 * Run: BackOffice <http port> <ftp port> [ftp root folder]
 */
package backoffice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackOffice {
    private final JSONObject tables;
    private final File ftpRoot;
    private HttpServer http;
    private FtpServer ftp;
    public final List<String> statements = Collections.synchronizedList(new ArrayList<String>());

    public BackOffice(File data, File ftpRoot) throws IOException, JSONException {
        tables = new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
        this.ftpRoot = ftpRoot;
    }

    public static void main(String[] args) throws Exception {
        File ftpRoot = new File(args.length > 2 ? args[2] : "target/ftp");
        new BackOffice(new File("stubs/backoffice/backoffice.json"), ftpRoot).start(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        System.out.println("Back office on 127.0.0.1: query API on " + args[0] + ", FTP on " + args[1] + " in " + ftpRoot);
    }

    public void start(int httpPort, int ftpPort) throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/executequeryKuldhara", this::query);
        http.start();

        new File(ftpRoot, "PMCCSLFTP").mkdirs();
        BaseUser user = new BaseUser();
        user.setName("FTP_USER");
        user.setPassword("FTP_PASSWORD");
        user.setHomeDirectory(ftpRoot.getAbsolutePath());
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        users.save(user);
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(ftpPort);
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        data.setPassiveAddress("127.0.0.1");
        listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
        FtpServerFactory server = new FtpServerFactory();
        server.setUserManager(users);
        server.addListener("default", listener.createListener());
        ftp = server.createServer();
        ftp.start();
    }

    public void stop() {
        http.stop(0);
        ftp.stop();
    }

    public synchronized JSONArray table(String name) throws JSONException {
        if (!tables.has(name)) tables.put(name, new JSONArray());
        return tables.getJSONArray(name);
    }

    private void query(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        String answer;
        try {
            String statement = "";
            for (String field : body.split("&")) {
                if (field.startsWith("querys=")) statement = URLDecoder.decode(field.substring(7), "UTF-8");
            }
            statements.add(statement);
            answer = new JSONObject().put("msg", answer(statement.trim())).toString();
        } catch (Exception ex) {
            status = 500;
            answer = String.valueOf(ex.getMessage());
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONArray answer(String statement) throws JSONException {
        if (statement.equalsIgnoreCase("select 1")) return new JSONArray().put(new JSONObject().put("1", 1));
        Matcher exec = Pattern.compile("exec (\\w+)\\s*(.*)", Pattern.DOTALL).matcher(statement);
        if (!exec.matches()) throw new JSONException("not a statement of the query API: " + statement);
        String procedure = exec.group(1);
        if (procedure.startsWith("App_Insert")) {
            // each quoted argument holds XML elements; every element's attributes become a row of its table, entities read as XML reads them
            Matcher text = Pattern.compile("'((?:[^']|'')*)'").matcher(exec.group(2));
            while (text.find()) {
                Matcher element = Pattern.compile("<(\\w+)\\s([^<>]*)/>").matcher(text.group(1).replace("''", "'"));
                while (element.find()) {
                    JSONObject row = new JSONObject();
                    Matcher attribute = Pattern.compile("(\\w+)\\s*=\\s*'([^']*)'").matcher(element.group(2));
                    while (attribute.find()) {
                        row.put(attribute.group(1), attribute.group(2).replace("&#39;", "'").replace("&apos;", "'").replace("&quot;", "\"")
                                .replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));
                    }
                    table(element.group(1)).put(row);
                }
            }
            return new JSONArray().put(new JSONObject().put("msg", "1"));
        }
        final String[] args = exec.group(2).replace("'", "").split("\\s*,\\s*");
        Predicate<JSONObject> agentsAccount = row -> row.optString("nAgentId").equals(args[0]) && row.optString("nBranchID").equals(args[1]);
        switch (procedure) {
            case "App_SyncSchemeMaster":
                return select("SchemeMaster", row -> row.optLong("nSchID") > Long.parseLong(args[0]));
            case "App_SyncCodeMAster":
                return select("CodeMaster", row -> row.optLong("nSerialNo") > Long.parseLong(args[0]));
            case "App_SyncCustomerMaster":
                return select("CustomerMaster", row -> row.optString("nAgentId").equals(args[0])
                        && row.optString("nBranchId").equals(args[1]) && row.optLong("nCustId") > Long.parseLong(args[2]));
            case "App_SyncAccountMaster1":
                return select("AccountMaster", agentsAccount.and(row -> args.length < 3 || row.optString("lastvrdttm").compareTo(args[2]) > 0));
            case "App_SyncAccountMaster2":
                return select("AccountMaster", agentsAccount);
            case "App_SyncAccountMaster3":
                return select("AccountMaster", agentsAccount.and(row -> row.optString("cAcStatus").equals("C")));
            default:
                throw new JSONException("no such procedure: " + procedure);
        }
    }

    private JSONArray select(String name, Predicate<JSONObject> where) throws JSONException {
        JSONArray rows = new JSONArray();
        JSONArray table = table(name);
        for (int i = 0; i < table.length(); i++) {
            if (where.test(table.getJSONObject(i))) rows.put(table.getJSONObject(i));
        }
        return rows;
    }
}
