/*
 * Stand-in for the account service (sign-in) that database/WebService calls at services.example: a small HTTP
 * server on 127.0.0.1 (reached through the http.proxyHost/http.proxyPort of pom.xml's standins property) that
 * answers the SOAP 1.1 call XMLNiskoServices, whose JSON "request" names one of the six ServiceMethods, from an
 * in-memory account store. What a real service would e-mail it prints to its log (stdout).
 */
package uk.co.gardaza.btlescan.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.w3c.dom.Document;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Serves account calls from memory. start() binds one HttpServer on the loopback port and routes
 * the service path to handle(). handle() rejects any other SOAPAction, parses the envelope,
 * records the JSON request and passes its RequestedOperation and parsed OperationInput to
 * answer(). answer() looks the account up by the input's email and fills Status, Error and
 * BodyResponse, giving Failed whenever an error text is set. Any exception along the way, such as
 * a missing JSON field or a wrong SOAPAction, becomes a 500 response carrying a SOAP fault instead
 * of a result.
 */
public class AccountService {
    /** The port named by http.proxyPort in pom.xml. */
    public static final int PORT = 8980;
    private static final String NAMESPACE = "http://tempuri.org/";
    private static AccountService running;

    public static class Account {
        public String password;
        /** The rights the service holds for the account, answered as Login's BodyResponse ("level,dd/MM/yyyy HH:mm"). */
        public String rights = "";
        final Map<String, String> meterPasswords = new ConcurrentHashMap<>();
    }

    /** Accounts by e-mail. */
    public final Map<String, Account> accounts = new ConcurrentHashMap<>();
    /** Every request that reached the service, as its JSON. */
    public final List<JSONObject> requests = new CopyOnWriteArrayList<>();

    /** Starts the service once (per Robolectric sandbox) and gives it. */
    public static synchronized AccountService start() throws IOException {
        if (running == null) {
            AccountService service = new AccountService();
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
            server.createContext("/GeneralService/Service.asmx", service::handle);
            server.start();
            running = service;
        }
        return running;
    }

    public Account add(String email, String password, String rights) {
        Account account = new Account();
        account.password = password;
        account.rights = rights;
        accounts.put(email, account);
        return account;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String result;
        int status = 200;
        try {
            if (!("\"" + NAMESPACE + "XMLNiskoServices\"").equals(exchange.getRequestHeaders().getFirst("SOAPAction")))
                throw new IllegalArgumentException("unknown SOAPAction");
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document document = factory.newDocumentBuilder().parse(exchange.getRequestBody());
            JSONObject request = new JSONObject(document.getElementsByTagNameNS(NAMESPACE, "request").item(0).getTextContent());
            requests.add(request);
            result = "<XMLNiskoServicesResponse xmlns=\"" + NAMESPACE + "\"><XMLNiskoServicesResult>"
                    + escape(answer(request.getString("RequestedOperation"), new JSONObject(request.getString("OperationInput"))).toString())
                    + "</XMLNiskoServicesResult></XMLNiskoServicesResponse>";
        } catch (Exception e) {
            status = 500;
            result = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + escape(String.valueOf(e)) + "</faultstring></soap:Fault>";
        }
        byte[] body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + result + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject answer(String operation, JSONObject input) throws Exception {
        String email = input.optString("email");
        Account account = accounts.get(email);
        String body = "";
        String error = "";
        switch (operation) {
            case "Login":
                if (account == null || !account.password.equals(input.getString("password")))
                    error = "wrong e-mail or password";
                else
                    body = account.rights;
                break;
            case "Registration":
                if (account != null) {
                    error = "Cannot insert duplicate key in object 'Users': " + email;
                } else {
                    account = add(email, Integer.toString(100000 + new SecureRandom().nextInt(900000)), "");
                    mail(email, "Welcome " + input.getString("fullName") + " (" + input.getString("phoneNumber")
                            + "), your password is " + account.password);
                }
                break;
            case "RenewPassword":
                // The body counts the accounts changed.
                body = "0";
                if (account != null && account.password.equals(input.getString("password"))) {
                    account.password = input.getString("newPassword");
                    body = "1";
                }
                break;
            case "ForgotMyPassword":
                if (account == null)
                    error = "unknown e-mail";
                else
                    mail(email, "your password is " + account.password);
                break;
            case "InsertMeterPassword":
                if (account == null)
                    error = "unknown e-mail";
                else
                    account.meterPasswords.put(input.getString("ID"), input.getString("password"));
                break;
            case "ForgotMyMeterPassword":
                // The app reads the meter's password from the body.
                if (account == null || !account.meterPasswords.containsKey(input.getString("ID"))) {
                    error = "unknown meter";
                } else {
                    body = account.meterPasswords.get(input.getString("ID"));
                    mail(email, "the password of meter " + input.getString("ID") + " is " + body);
                }
                break;
            default:
                error = "unknown operation " + operation;
        }
        return new JSONObject().put("Status", error.isEmpty() ? "Success" : "Failed")
                .put("Error", error).put("BodyResponse", body);
    }

    private static void mail(String to, String text) {
        System.out.println("AccountService mail to " + to + ": " + text);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
