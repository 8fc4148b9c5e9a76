import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * Stand-in for the attendance server behind /AttendanceTerminal/* (JDK only). It reads admins,
 * companies, users and event types from a plain data file, keeps sessions under the ".ASPXAUTH"
 * cookie, records events, absences, RFID codes and error reports in memory and prints each of them
 * as one line. Run: java stubs/server/AttendanceServer.java [port, 5910] [data file, stubs/server/data.txt]
 */
public class AttendanceServer {
    private static final String AUTH_COOKIE = ".ASPXAUTH";
    private static final int ERROR_UNKNOWN = 100;
    private static final int ERROR_BAD_RANGE = 101;
    private static final int ERROR_LIMIT = 108;

    static class Company {
        long id;
        String name;
    }

    static class Admin {
        String email;
        String password;
        List<Long> companies = new ArrayList<>();
    }

    static class User {
        long company;
        long id;
        String name;
        String pin;
        String rfid;
        String rfid2;
        boolean admin;
        boolean terminal;
        String saldo;
        Double saldoDecimal;
        String monthSaldo;
        Double monthSaldoDecimal;
        String payTime;
        Double holidays;
        String lastEventName;
        int lastEventType;
        List<String> eventDates = new ArrayList<>();
    }

    static class EventType {
        int id;
        String name;
        int order;
    }

    static class Session {
        Admin admin;
        Long company;
    }

    private final Map<Long, Company> companies = new LinkedHashMap<>();
    private final Map<String, Admin> admins = new HashMap<>();
    private final List<User> users = new ArrayList<>();
    private final Map<Integer, EventType> eventTypes = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private int dayLimit = Integer.MAX_VALUE;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5910;
        String data = args.length > 1 ? args[1] : "stubs/server/data.txt";
        final AttendanceServer attendanceServer = new AttendanceServer();
        attendanceServer.load(data);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/AttendanceTerminal/", exchange -> attendanceServer.handle(exchange));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("LISTENING " + port);
    }

    private void load(String file) throws IOException {
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#"))
                continue;
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "company":
                    Company company = new Company();
                    company.id = Long.parseLong(f[1]);
                    company.name = f[2];
                    companies.put(company.id, company);
                    break;
                case "admin":
                    Admin admin = new Admin();
                    admin.email = f[1].toLowerCase();
                    admin.password = f[2];
                    for (String id : f[3].split(","))
                        admin.companies.add(Long.parseLong(id.trim()));
                    admins.put(admin.email, admin);
                    break;
                case "user":
                    User user = new User();
                    user.company = Long.parseLong(f[1]);
                    user.id = Long.parseLong(f[2]);
                    user.name = f[3];
                    user.pin = f[4];
                    user.rfid = f[5];
                    user.rfid2 = f[6];
                    user.admin = Boolean.parseBoolean(f[7]);
                    user.terminal = Boolean.parseBoolean(f[8]);
                    user.saldo = emptyToNull(f[9]);
                    user.saldoDecimal = number(f[10]);
                    user.monthSaldo = emptyToNull(f[11]);
                    user.monthSaldoDecimal = number(f[12]);
                    user.payTime = emptyToNull(f[13]);
                    user.holidays = number(f[14]);
                    users.add(user);
                    break;
                case "eventtype":
                    EventType type = new EventType();
                    type.id = Integer.parseInt(f[1]);
                    type.name = f[2];
                    type.order = Integer.parseInt(f[3]);
                    eventTypes.put(type.id, type);
                    break;
                case "limit":
                    dayLimit = Integer.parseInt(f[1]);
                    break;
                default:
                    throw new IOException("Unknown record: " + line);
            }
        }
    }

    private static String emptyToNull(String s) {
        return s.isEmpty() ? null : s;
    }

    private static Double number(String s) {
        return s.isEmpty() ? null : Double.valueOf(s);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String action = exchange.getRequestURI().getPath().substring("/AttendanceTerminal/".length());
            Map<String, String> form = form(exchange.getRequestBody());
            synchronized (this) {
                answer(exchange, action, form);
            }
        } catch (RuntimeException e) {
            send(exchange, 500, e.toString());
        } finally {
            exchange.close();
        }
    }

    private void answer(HttpExchange exchange, String action, Map<String, String> form) throws IOException {
        switch (action) {
            case "TestConnection":
                send(exchange, 200, "");
                return;
            case "LogOn":
                logOn(exchange, form);
                return;
            case "Error":
                System.out.println("ERROR " + form.get("ErrorMessage"));
                send(exchange, 200, "");
                return;
            case "PublicServerTime":
                send(exchange, 200, "{\"Time\":" + q(now()) + "}");
                return;
            default:
                break;
        }

        String token = cookie(exchange);
        Session session = token == null ? null : sessions.get(token);
        if (session == null) {
            exchange.getResponseHeaders().add("Unauthorized", "true");
            send(exchange, 401, "Unauthorized");
            return;
        }

        switch (action) {
            case "SelectCompany": {
                long companyId = Long.parseLong(form.get("CompanyId"));
                if (!session.admin.companies.contains(companyId)) {
                    send(exchange, 400, "Unknown company");
                    return;
                }
                session.company = companyId;
                send(exchange, 200, "");
                return;
            }
            case "VerifyAdmin": {
                Admin admin = admins.get(lower(form.get("Email")));
                boolean isAdmin = admin != null && admin.password.equals(form.get("Password"))
                        && admin.companies.contains(session.company);
                send(exchange, 200, "{\"Admin\":" + isAdmin + "}");
                return;
            }
            case "LogOff":
                sessions.remove(token);
                exchange.getResponseHeaders().add("Set-Cookie",
                        AUTH_COOKIE + "=; expires=Thu, 01-Jan-1970 00:00:00 GMT; path=/");
                send(exchange, 200, "");
                return;
            case "GetAttendanceEventTypes": {
                StringBuilder sb = new StringBuilder();
                for (EventType type : eventTypes.values()) {
                    sb.append(sb.length() == 0 ? "" : ",").append("{\"EventName\":").append(q(type.name))
                            .append(",\"EventType\":").append(type.id).append(",\"Order\":").append(type.order).append("}");
                }
                send(exchange, 200, "{\"EventTypes\":[" + sb + "]}");
                return;
            }
            default:
                break;
        }

        if (session.company == null) {
            send(exchange, 400, "No company selected");
            return;
        }
        List<User> companyUsers = new ArrayList<>();
        for (User user : users) {
            if (user.company == session.company)
                companyUsers.add(user);
        }

        switch (action) {
            case "GetAllUsersInfo": {
                StringBuilder sb = new StringBuilder();
                for (User user : companyUsers) {
                    sb.append(sb.length() == 0 ? "" : ",").append("{\"UserId\":").append(user.id)
                            .append(",\"UserName\":").append(q(user.name)).append(",\"Pass\":").append(q(user.pin))
                            .append(",\"RFid\":").append(q(user.rfid.isEmpty() ? user.rfid2 : user.rfid))
                            .append(",\"IsAdmin\":").append(user.admin).append("}");
                }
                send(exchange, 200, "[" + sb + "]");
                return;
            }
            case "GetUserInfoFromTerminalCode":
                userInfo(exchange, companyUsers, form.get("code"), Boolean.parseBoolean(form.get("rfidInput")));
                return;
            case "InsertEventFromTerminal":
                insertEvent(exchange, companyUsers, form);
                return;
            case "InsertNonattendanceFromTerminal":
                insertAbsence(exchange, companyUsers, form);
                return;
            case "GetUsersWithPermissions": {
                StringBuilder sb = new StringBuilder();
                for (User user : companyUsers) {
                    sb.append(sb.length() == 0 ? "" : ",").append("{\"UserName\":").append(q(user.name))
                            .append(",\"UserId\":").append(user.id)
                            .append(",\"UsingRfid\":").append(!user.rfid.isEmpty() || !user.rfid2.isEmpty())
                            .append(",\"RfidCode\":").append(q(emptyToNull(user.rfid)))
                            .append(",\"RfidCode2\":").append(q(emptyToNull(user.rfid2))).append("}");
                }
                send(exchange, 200, "{\"Users\":[" + sb + "]}");
                return;
            }
            case "SetUserRfidCode": {
                User user = find(companyUsers, form.get("userId"));
                String code = form.get("code");
                if (user == null || code == null || code.isEmpty()) {
                    send(exchange, 200, "{\"Error\":" + ERROR_UNKNOWN + "}");
                    return;
                }
                for (User other : companyUsers) {
                    if (other != user && (code.equalsIgnoreCase(other.rfid) || code.equalsIgnoreCase(other.rfid2))) {
                        send(exchange, 200, "{\"Assigned\":false,\"ExistingUserName\":" + q(other.name) + "}");
                        return;
                    }
                }
                user.rfid = code;
                System.out.println("RFID user=" + user.id + " code=" + code);
                send(exchange, 200, "{\"Assigned\":true,\"ExistingUserName\":null}");
                return;
            }
            case "RemoveUserRfidCode": {
                User user = find(companyUsers, form.get("userId"));
                if (user != null) {
                    user.rfid = "";
                    user.rfid2 = "";
                    System.out.println("RFID REMOVED user=" + user.id);
                }
                send(exchange, 200, "{\"Success\":" + (user != null) + "}");
                return;
            }
            default:
                send(exchange, 404, "Unknown action " + action);
        }
    }

    private void logOn(HttpExchange exchange, Map<String, String> form) throws IOException {
        Admin admin = admins.get(lower(form.get("Email")));
        if (admin == null || !admin.password.equals(form.get("Password"))) {
            send(exchange, 200, "{\"Status\":3,\"UserIsAdmin\":false,\"Time\":" + q(now()) + ",\"Companies\":[]}");
            return;
        }
        Session session = new Session();
        session.admin = admin;
        if (admin.companies.size() == 1)
            session.company = admin.companies.get(0);
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, session);

        StringBuilder sb = new StringBuilder();
        for (Long id : admin.companies) {
            Company company = companies.get(id);
            sb.append(sb.length() == 0 ? "" : ",").append("{\"Name\":").append(q(company.name))
                    .append(",\"Id\":").append(company.id).append("}");
        }
        exchange.getResponseHeaders().add("Set-Cookie", AUTH_COOKIE + "=" + token + "; path=/");
        send(exchange, 200, "{\"Status\":" + (admin.companies.size() == 1 ? 1 : 2) + ",\"UserIsAdmin\":true,\"Time\":"
                + q(now()) + ",\"Companies\":[" + sb + "]}");
    }

    private void userInfo(HttpExchange exchange, List<User> companyUsers, String code, boolean rfidInput)
            throws IOException {
        User found = null;
        for (User user : companyUsers) {
            boolean match = rfidInput
                    ? code != null && !code.isEmpty() && (code.equalsIgnoreCase(user.rfid) || code.equalsIgnoreCase(user.rfid2))
                    : code != null && code.equals(user.pin);
            if (match)
                found = user;
        }
        if (found == null) {
            send(exchange, 200, "{\"Result\":1,\"UserInfo\":null}");
            return;
        }
        if (!found.terminal) {
            send(exchange, 200, "{\"Result\":2,\"UserInfo\":null}");
            return;
        }
        String info = "{\"UserId\":" + found.id + ",\"UserName\":" + q(found.name) + ",\"IsAdmin\":" + found.admin
                + ",\"Saldo\":" + q(found.saldo) + ",\"SaldoDecimal\":" + orMinusOne(found.saldoDecimal)
                + ",\"MonthSaldo\":" + q(found.monthSaldo) + ",\"MonthSaldoDecimal\":" + orMinusOne(found.monthSaldoDecimal)
                + ",\"PayTime\":" + q(found.payTime) + ",\"RemainedTimeoff\":" + orMinusOne(found.holidays)
                + ",\"LastEventName\":" + q(found.lastEventName) + ",\"LastEventType\":" + found.lastEventType
                + ",\"RFid\":" + q(found.rfid) + ",\"Pass\":" + q(found.pin) + "}";
        send(exchange, 200, "{\"Result\":3,\"UserInfo\":" + info + "}");
    }

    private void insertEvent(HttpExchange exchange, List<User> companyUsers, Map<String, String> form) throws IOException {
        User user = find(companyUsers, form.get("UserId"));
        EventType type = eventType(form.get("AttendanceEventType"));
        String date = form.containsKey("attendanceEventDate") ? form.get("attendanceEventDate")
                : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        if (user == null || type == null || parse(date) == null) {
            send(exchange, 200, "{\"Error\":" + ERROR_UNKNOWN + "}");
            return;
        }
        String day = date.substring(0, 10);
        int sameDay = 0;
        for (String eventDate : user.eventDates) {
            if (eventDate.startsWith(day))
                sameDay++;
        }
        if (sameDay >= dayLimit) {
            send(exchange, 200, "{\"Error\":" + ERROR_LIMIT + "}");
            return;
        }
        user.eventDates.add(date);
        user.lastEventName = type.name;
        user.lastEventType = type.id;
        System.out.println("EVENT user=" + user.id + " type=" + type.id + " date=" + date);
        send(exchange, 200, "{}");
    }

    private void insertAbsence(HttpExchange exchange, List<User> companyUsers, Map<String, String> form) throws IOException {
        User user = find(companyUsers, form.get("userId"));
        EventType type = eventType(form.get("attendanceEventType"));
        Date from = parse(form.get("nonattendanceDateFrom"));
        Date to = parse(form.get("nonattendanceDateTo"));
        if (user == null || type == null) {
            send(exchange, 200, "{\"Error\":" + ERROR_UNKNOWN + "}");
            return;
        }
        if (from == null || to == null || from.after(to)) {
            send(exchange, 200, "{\"Error\":" + ERROR_BAD_RANGE + "}");
            return;
        }
        System.out.println("ABSENCE user=" + user.id + " type=" + type.id + " from=" + form.get("nonattendanceDateFrom")
                + " to=" + form.get("nonattendanceDateTo"));
        send(exchange, 200, "{}");
    }

    private static User find(List<User> companyUsers, String id) {
        for (User user : companyUsers) {
            if (String.valueOf(user.id).equals(id))
                return user;
        }
        return null;
    }

    private EventType eventType(String id) {
        try {
            return eventTypes.get(Integer.parseInt(id));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Date parse(String date) {
        if (date == null)
            return null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdf.setLenient(false);
            return sdf.parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    private static String now() {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date());
    }

    private static String lower(String s) {
        return s == null ? null : s.toLowerCase();
    }

    private static String orMinusOne(Double d) {
        return d == null ? "-1" : d.toString();
    }

    private static String cookie(HttpExchange exchange) {
        List<String> headers = exchange.getRequestHeaders().get("Cookie");
        if (headers == null)
            return null;
        for (String header : headers) {
            for (String part : header.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(AUTH_COOKIE))
                    return pair[1];
            }
        }
        return null;
    }

    private static Map<String, String> form(InputStream body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = body.read(buffer)) > 0; )
            bytes.write(buffer, 0, n);
        Map<String, String> form = new HashMap<>();
        String text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        for (String pair : text.split("&")) {
            if (pair.isEmpty())
                continue;
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return form;
    }

    private static String q(String s) {
        if (s == null)
            return "null";
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\')
                sb.append('\\').append(c);
            else if (c < 0x20)
                sb.append(String.format("\\u%04x", (int) c));
            else
                sb.append(c);
        }
        return sb.append('"').toString();
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type",
                body.startsWith("{") || body.startsWith("[") ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
