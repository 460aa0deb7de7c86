package com.baidu.movie.moviepro.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Stands in for the app's API and web server: a small HTTP server on 127.0.0.1 answering the
 * app's JSON requests, its web pages, poster images and the update package. Every answer is
 * computed from stubs/server/data.json, the request and today's date. Paths under /test (the
 * app's test base) are served the same, with web page titles marked "测试".
 *
 * JSON answers are {"status":0,"msg":"","data":...}; a bad request answers HTTP 200 with status 1
 * (bad parameter) or 2 (bad signature) and a msg.
 */
public final class ApiServer {

    static final String DATA_PATH = "stubs/server/data.json";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final DateTimeFormatter DAY = DateTimeFormatter.ISO_LOCAL_DATE;
    private static final DateTimeFormatter MONTH_DAY = DateTimeFormatter.ofPattern("MM月dd日");
    private static final String[] WEEKDAYS = {"周一", "周二", "周三", "周四", "周五", "周六", "周日"};
    private static final String[] QUARTERS = {"第一季度", "第二季度", "第三季度", "第四季度"};
    private static final String[] ATTR_NAMES = {"上映天数", "累计票房", "实时票房", "票房占比", "排片占比",
            "上座率", "排座占比", "场次", "人次", "场均人次", "场均收入", "平均票价"};
    private static final Pattern PHONE = Pattern.compile("^1\\d{10}$");
    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

    private final Data data;
    private final HttpServer server;
    private final ExecutorService executor;
    private final byte[] packageBytes;
    private final List<Map<String, String>> feedback =
            Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private final List<Map<String, String>> updateChecks =
            Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private ApiServer(int port) throws IOException {
        data = loadData();
        packageBytes = buildPackage();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newFixedThreadPool(4, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "api-server");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } catch (IOException e) {
                    // the client went away or the server is stopping
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    send(exchange, 500, "text/plain; charset=utf-8", bytes("server error: " + e));
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
    }

    /** Starts a server on 127.0.0.1 at the port (0 = any free port). */
    public static ApiServer start(int port) {
        try {
            return new ApiServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the API server", e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Feedback accepted so far, each {feedback, contact}. */
    public List<Map<String, String>> getFeedback() {
        synchronized (feedback) {
            return new ArrayList<Map<String, String>>(feedback);
        }
    }

    /** Query parameters of every update check received, valid or not. */
    public List<Map<String, String>> getUpdateChecks() {
        synchronized (updateChecks) {
            return new ArrayList<Map<String, String>>(updateChecks);
        }
    }

    public static void main(String[] args) throws Exception {
        ApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("API server at " + s.getBaseUrl() + " (test base " + s.getBaseUrl() + "/test)");
        Thread.currentThread().join();
    }

    /** data.json; see its fields there. */
    static final class Data {
        Model model;
        Map<String, String> cities;
        List<Movie> movies;
        List<Holiday> holidays;
        List<Period> schedules;
        List<Map<String, String>> serviceQa;
        int hotWordCount;
        String servicePhone;
        Version latestVersion;
        List<String> signKeys;
    }

    static final class Model {
        int runDays, presaleDays;
        double decay, todayShare, presaleShare;
        double[] weekdayFactors;
        Map<String, Integer> seatsPerShow;
    }

    static final class Movie {
        String movieId, movieName, director, movieActor, movieType, playerType, score;
        int runTime, releaseOffset, previewDays, want;
        double baseBox, price;
        List<String> cities;
    }

    /** A named day, date as MM-dd. */
    static final class Holiday { String date, name, status; }

    /** A schedule period, begin and end as MM-dd. */
    static final class Period { String name, begin, end; }

    static final class Version { int updateVersion; String updateVersionName, fileName; }

    /** Reads data.json from the working directory (the repo root), else from the classpath. */
    private static Data loadData() throws IOException {
        File file = new File(DATA_PATH);
        InputStream in = file.isFile() ? Files.newInputStream(file.toPath()) : ApiServer.class.getResourceAsStream("/data.json");
        if (in == null) {
            throw new IOException("data.json not found at " + file.getAbsolutePath() + " nor on the classpath");
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return GSON.fromJson(reader, Data.class);
        }
    }

    private static LocalDate release(Movie m, LocalDate today) {
        return today.plusDays(m.releaseOffset);
    }

    /** First day with shows: the release day less the preview days. */
    private static LocalDate showStart(Movie m, LocalDate today) {
        return release(m, today).minusDays(m.previewDays);
    }

    private LocalDate horizon(LocalDate today) {
        return today.plusDays(data.model.presaleDays);
    }

    /**
     * One movie's figures on one day, or null when it has no shows that day: {box sold (万), full
     * box the day makes when played (万), admissions, shows, seats}. Past days are whole, today a
     * share, future days presale (smaller the further ahead); days past the presale horizon have none.
     */
    private double[] day(Movie m, LocalDate d, LocalDate today) {
        Model mo = data.model;
        long k = ChronoUnit.DAYS.between(release(m, today), d);
        if (k < -m.previewDays || k >= mo.runDays || d.isAfter(horizon(today))) {
            return null;
        }
        double f = k < 0 ? 0.06 / -k : Math.pow(mo.decay, k);
        double w = mo.weekdayFactors[d.getDayOfWeek().getValue() - 1];
        double full = m.baseBox * f * w;
        double share = d.isAfter(today) ? mo.presaleShare / ChronoUnit.DAYS.between(today, d)
                : d.equals(today) ? mo.todayShare : 1;
        double fullAttendance = Math.min(0.9, 0.08 + 0.3 * f * w);
        double fullAdmissions = full * 10000 / m.price;
        int seatsPerShow = seatsPerShow(m);
        long shows = Math.max(1, Math.round(fullAdmissions / (seatsPerShow * fullAttendance)));
        return new double[] {full * share, full, Math.round(fullAdmissions * share), shows, shows * seatsPerShow};
    }

    private int seatsPerShow(Movie m) {
        Integer seats = data.model.seatsPerShow.get(m.playerType);
        return seats == null ? 150 : seats;
    }

    /** Sums day() over from..to inclusive; null when no day has shows. */
    private double[] sum(Movie m, LocalDate from, LocalDate to, LocalDate today) {
        double[] total = null;
        for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) {
            double[] v = day(m, d, today);
            if (v != null) {
                if (total == null) {
                    total = new double[v.length];
                }
                for (int i = 0; i < v.length; i++) {
                    total[i] += v[i];
                }
            }
        }
        return total;
    }

    /** Box office sold up to and including the day (万). */
    private double boxTo(Movie m, LocalDate end, LocalDate today) {
        double[] s = sum(m, showStart(m, today), end, today);
        return s == null ? 0 : s[0];
    }

    private double boxOn(Movie m, LocalDate d, LocalDate today) {
        double[] v = day(m, d, today);
        return v == null ? 0 : v[0];
    }

    /** All movies by box office to date; a movie's rank is its index + 1. */
    private List<Movie> ranked(LocalDate today) {
        Map<Movie, Double> box = new HashMap<Movie, Double>();
        for (Movie m : data.movies) {
            box.put(m, boxTo(m, today, today));
        }
        return sortDesc(new ArrayList<Movie>(data.movies), box);
    }

    /** Movies with shows today (in the city, or anywhere for null), by today's box office. */
    private List<Movie> showing(LocalDate today, String city) {
        Map<Movie, Double> box = new HashMap<Movie, Double>();
        for (Movie m : data.movies) {
            if (day(m, today, today) != null && (city == null || m.cities.contains(city))) {
                box.put(m, boxOn(m, today, today));
            }
        }
        return sortDesc(new ArrayList<Movie>(box.keySet()), box);
    }

    /** Sorts by the value (none: equal) descending, then by want count descending. */
    private static List<Movie> sortDesc(List<Movie> movies, final Map<Movie, Double> value) {
        Collections.sort(movies, new Comparator<Movie>() {
            @Override
            public int compare(Movie a, Movie b) {
                int c = value == null ? 0 : Double.compare(value.get(b), value.get(a));
                return c != 0 ? c : b.want - a.want;
            }
        });
        return movies;
    }

    /** day() summed over all movies. */
    private double[] dayTotal(LocalDate d, LocalDate today) {
        double[] total = new double[5];
        for (Movie m : data.movies) {
            double[] v = day(m, d, today);
            for (int i = 0; v != null && i < v.length; i++) {
                total[i] += v[i];
            }
        }
        return total;
    }

    private LocalDate spanStart(LocalDate today) {
        LocalDate start = today;
        for (Movie m : data.movies) {
            if (showStart(m, today).isBefore(start)) {
                start = showStart(m, today);
            }
        }
        return start;
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        boolean test = path.equals("/test") || path.startsWith("/test/");
        if (test) {
            path = path.length() == 5 ? "/" : path.substring(5);
        }
        if (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        if (!"GET".equals(ex.getRequestMethod()) && !"HEAD".equals(ex.getRequestMethod())) {
            send(ex, 405, "text/plain; charset=utf-8", bytes("GET only"));
            return;
        }
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = (host == null ? getBaseUrl() : "http://" + host) + (test ? "/test" : "");
        LocalDate today = LocalDate.now();

        if (path.startsWith("/img/poster/") && path.endsWith(".png")) {
            Movie m = movie(path.substring(12, path.length() - 4));
            if (m == null) {
                send(ex, 404, "text/plain; charset=utf-8", bytes("no such poster"));
            } else {
                send(ex, 200, "image/png", poster(m));
            }
            return;
        }
        if (path.equals("/download/" + data.latestVersion.fileName)) {
            send(ex, 200, "application/vnd.android.package-archive", packageBytes);
            return;
        }
        Object json = api(path, q, today, base);
        if (json != null) {
            send(ex, 200, "application/json; charset=utf-8", bytes(GSON.toJson(json)));
            return;
        }
        String[] page = page(path, q, today, base);
        if (page == null) {
            page = new String[] {"404", "页面不存在", "<p>没有这个页面：" + esc(path) + "</p>"};
        }
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                + "<title>" + (test ? "测试" : "") + esc(page[1]) + "</title></head><body><h1>" + esc(page[1])
                + "</h1>" + page[2] + "<p><a href=\"" + base + "/\">首页</a> · <a href=\"" + base
                + "/predict\">票房预测</a> · <a href=\"tel:" + data.servicePhone + "\">客服电话 "
                + data.servicePhone + "</a></p></body></html>";
        send(ex, page[0].equals("200") ? 200 : 404, "text/html; charset=utf-8", bytes(html));
    }

    /** The JSON answer for an API path, or null when the path is not one. */
    private Object api(String path, Map<String, String> q, LocalDate today, String base) {
        if (path.equals("/box/marketbox/detail")) {
            return marketDetail(q, today);
        } else if (path.equals("/box/marketbox/calendar")) {
            return calendar(today);
        } else if (path.equals("/box/api/holiday")) {
            return holidays(today);
        } else if (path.equals("/box/billboard/calendarlist")) {
            return calendarList(q, today, base);
        } else if (path.equals("/box/warehouse/hitsearch")) {
            return hotWords(today);
        } else if (path.equals("/box/warehouse/search")) {
            return search(q, today, base);
        } else if (path.equals("/box/warehouse/movielist")) {
            return movieList(q, today, base);
        } else if (path.equals("/box/morefun/servicedesc")) {
            return ok(data.serviceQa);
        } else if (path.equals("/box/morefun/feedback")) {
            return feedback(q);
        } else if (path.equals("/api/moviepro/update")) {
            return update(q, base);
        } else if (path.startsWith("/box/") || path.startsWith("/api/")) {
            return error(1, "未知接口：" + path);
        }
        return null;
    }

    private Object marketDetail(Map<String, String> q, LocalDate today) {
        LocalDate from = parseDate(q.get("date"));
        LocalDate to = q.containsKey("end_date") ? parseDate(q.get("end_date")) : from;
        if (from == null || to == null) {
            return error(1, "date/end_date 缺失或不是 yyyy-MM-dd 格式");
        }
        if (to.isBefore(from) || ChronoUnit.DAYS.between(from, to) > 366) {
            return error(1, "日期范围无效");
        }
        Map<Movie, double[]> sums = new HashMap<Movie, double[]>();
        Map<Movie, Double> box = new HashMap<Movie, Double>();
        double[] total = new double[5];
        for (Movie m : data.movies) {
            double[] s = sum(m, from, to, today);
            for (int i = 0; s != null && i < total.length; i++) {
                total[i] += s[i];
            }
            if (s != null) {
                sums.put(m, s);
                box.put(m, s[0]);
            }
        }
        List<Movie> movies = sortDesc(new ArrayList<Movie>(box.keySet()), box);
        List<Object> detail = new ArrayList<Object>();
        for (Movie m : movies) {
            double[] s = sums.get(m);
            long k = ChronoUnit.DAYS.between(release(m, today), to);
            double[] values = {k >= 0 ? k + 1 : k, round(boxTo(m, to, today), 2), round(s[0], 2),
                    pct(s[0], total[0]), pct(s[3], total[3]), pct(s[2], s[4]), pct(s[4], total[4]), s[3], s[2],
                    round(s[2] / s[3], 1), round(s[0] * 10000 / s[3], 1), round(s[0] * 10000 / Math.max(1, s[2]), 1)};
            Map<String, Object> attribute = new LinkedHashMap<String, Object>();
            for (int i = 0; i < values.length; i++) {
                attribute.put(String.valueOf(i + 1), map("attrName", ATTR_NAMES[i],
                        "attrValue", i == 0 || i == 7 || i == 8 ? (Object) (long) values[i] : values[i]));
            }
            detail.add(map("movieId", m.movieId, "movieName", m.movieName, "attribute", attribute));
        }
        String when = from.equals(to) ? (from.equals(today) ? "今日实时 " : from.isAfter(today) ? "预售 " : "")
                + from.format(MONTH_DAY) + " " + weekday(from) : from.format(MONTH_DAY) + "-" + to.format(MONTH_DAY);
        return ok(map("total", map("message", when + " · " + movies.size() + "部影片上映", "boxNum", round(total[0], 2),
                "avgPrice", round(total[0] * 10000 / Math.max(1, total[2]), 2), "scheNum", (long) total[3],
                "ticketNum", round(total[2] / 10000, 2), "predictBox", to.isBefore(today) ? 0.0 : round(total[1], 2)),
                "detail", detail));
    }

    private Object calendar(LocalDate today) {
        LocalDate start = spanStart(today);
        LocalDate end = horizon(today);
        List<String> presale = new ArrayList<String>();
        for (LocalDate d = today.plusDays(1); !d.isAfter(end); d = d.plusDays(1)) {
            if (dayTotal(d, today)[3] > 0) {
                presale.add(d.format(DAY));
            }
        }
        DateTimeFormatter md = DateTimeFormatter.ofPattern("MM.dd");
        Map<String, List<Object>> weeks = new LinkedHashMap<String, List<Object>>();
        for (LocalDate d = start.minusDays(start.getDayOfWeek().getValue() - 1); !d.isAfter(end); d = d.plusWeeks(1)) {
            LocalDate e = d.plusDays(6);
            group(weeks, String.valueOf(d.get(IsoFields.WEEK_BASED_YEAR)), period("第" + d.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR)
                    + "周", d, e, d.format(md) + "-" + e.format(md)));
        }
        Map<String, List<Object>> months = new LinkedHashMap<String, List<Object>>();
        for (YearMonth ym = YearMonth.from(start); !ym.isAfter(YearMonth.from(end)); ym = ym.plusMonths(1)) {
            group(months, String.valueOf(ym.getYear()), period(ym.getMonthValue() + "月", ym.atDay(1), ym.atEndOfMonth(), null));
        }
        Map<String, List<Object>> quarters = new LinkedHashMap<String, List<Object>>();
        for (YearMonth ym = YearMonth.from(start).withMonth((start.getMonthValue() - 1) / 3 * 3 + 1);
                !ym.isAfter(YearMonth.from(end)); ym = ym.plusMonths(3)) {
            group(quarters, String.valueOf(ym.getYear()), period(QUARTERS[(ym.getMonthValue() - 1) / 3], ym.atDay(1),
                    ym.plusMonths(2).atEndOfMonth(), null));
        }
        List<Object> years = new ArrayList<Object>();
        Map<String, List<Object>> schedules = new LinkedHashMap<String, List<Object>>();
        for (int y = start.getYear(); y <= end.getYear(); y++) {
            years.add(period(y + "年", LocalDate.of(y, 1, 1), LocalDate.of(y, 12, 31), null));
            for (Period p : data.schedules) {
                LocalDate b = LocalDate.parse(y + "-" + p.begin);
                LocalDate e = LocalDate.parse(y + "-" + p.end);
                if (!b.isAfter(end) && !e.isBefore(start)) {
                    group(schedules, String.valueOf(y), period(p.name, b, e, b.format(md) + "-" + e.format(md)));
                }
            }
        }
        return ok(map("date", presale, "week", groups(weeks), "month", groups(months), "quarter", groups(quarters),
                "year", years, "schedule", groups(schedules)));
    }

    /** A calendar entry; a null info is left out of the JSON. */
    private static Map<String, Object> period(String name, LocalDate begin, LocalDate end, String info) {
        return map("name", name, "begin", begin.format(DAY), "end", end.format(DAY), "info", info);
    }

    private static void group(Map<String, List<Object>> groups, String year, Object detail) {
        if (!groups.containsKey(year)) {
            groups.put(year, new ArrayList<Object>());
        }
        groups.get(year).add(detail);
    }

    private static List<Object> groups(Map<String, List<Object>> groups) {
        List<Object> list = new ArrayList<Object>();
        for (Map.Entry<String, List<Object>> e : groups.entrySet()) {
            list.add(map("year", e.getKey(), "detail", e.getValue()));
        }
        return list;
    }

    private Object holidays(LocalDate today) {
        Map<String, Object> years = new TreeMap<String, Object>();
        for (int y = spanStart(today).getYear(); y <= horizon(today).getYear(); y++) {
            Map<String, Map<String, Object>> days = new TreeMap<String, Map<String, Object>>();
            for (Holiday h : data.holidays) {
                String date = y + "-" + h.date;
                if (!days.containsKey(date.substring(0, 7))) {
                    days.put(date.substring(0, 7), new TreeMap<String, Object>());
                }
                days.get(date.substring(0, 7)).put(date, map("name", h.name, "status", h.status));
            }
            Map<String, Object> months = new TreeMap<String, Object>();
            for (Map.Entry<String, Map<String, Object>> e : days.entrySet()) {
                months.put(e.getKey(), Collections.singletonMap("days", e.getValue()));
            }
            years.put(String.valueOf(y), Collections.singletonMap("months", months));
        }
        return ok(Collections.singletonMap("years", years));
    }

    private Object calendarList(Map<String, String> q, LocalDate today, String base) {
        String online = q.containsKey("online") ? q.get("online") : "1";
        if (!online.equals("0") && !online.equals("1")) {
            return error(1, "online 只能是 0 或 1");
        }
        LocalDate last = online.equals("1") ? today.plusDays(60) : today;
        List<Movie> ranked = ranked(today);
        Map<String, List<Object>> byDay = new TreeMap<String, List<Object>>();
        for (Movie m : ranked) {
            LocalDate r = release(m, today);
            if (!r.isBefore(today.minusDays(60)) && !r.isAfter(last)) {
                group(byDay, r.format(DAY), movieDetail(m, today, base, ranked));
            }
        }
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, List<Object>> e : byDay.entrySet()) {
            LocalDate d = LocalDate.parse(e.getKey());
            result.put(e.getKey(), map("date", d.format(MONTH_DAY) + " " + weekday(d),
                    "detail", e.getValue(), "total", e.getValue().size()));
        }
        return ok(result);
    }

    private Map<String, Object> movieDetail(Movie m, LocalDate today, String base, List<Movie> ranked) {
        LocalDate r = release(m, today);
        return map("movieId", m.movieId, "movieName", m.movieName, "moviePhoto", base + "/img/poster/" + m.movieId + ".png",
                "director", m.director, "movieActor", m.movieActor, "movieType", m.movieType,
                "runTime", String.valueOf(m.runTime), "releaseDate", r.format(DAY), "playerType", m.playerType,
                "playType", r.isAfter(today) ? 1 : 2, "boxoffice", Math.round(boxTo(m, today, today) * 10000),
                "focus", m.want, "rank", ranked.indexOf(m) + 1,
                "firstBox", r.isAfter(today) ? 0L : Math.round(boxOn(m, r, today) * 10000));
    }

    private Object hotWords(LocalDate today) {
        List<Movie> list = sortDesc(new ArrayList<Movie>(data.movies), null);
        List<Object> words = new ArrayList<Object>();
        for (int i = 0; i < Math.min(data.hotWordCount, list.size()); i++) {
            Movie m = list.get(i);
            double now = boxOn(m, today, today) / data.model.todayShare;
            double before = boxOn(m, today.minusDays(1), today);
            words.add(map("rank", i + 1, "word", m.movieName,
                    "tend", release(m, today).isAfter(today) || now > before ? 1 : now < before ? -1 : 0));
        }
        return ok(words);
    }

    private Object search(Map<String, String> q, LocalDate today, String base) {
        String word = q.get("word") == null ? "" : q.get("word").trim();
        if (word.isEmpty()) {
            return error(1, "缺少搜索词 word");
        }
        List<Movie> ranked = ranked(today);
        List<Object> found = new ArrayList<Object>();
        for (Movie m : ranked) {
            if (m.movieName.contains(word) || m.director.contains(word) || m.movieActor.contains(word)) {
                found.add(movieDetail(m, today, base, ranked));
            }
        }
        return ok(found);
    }

    private Object movieList(Map<String, String> q, LocalDate today, String base) {
        String city = q.get("cityId");
        if (city == null || city.trim().isEmpty()) {
            return error(1, "缺少城市 cityId");
        }
        List<Object> list = new ArrayList<Object>();
        for (Movie m : showing(today, city.trim())) {
            long k = ChronoUnit.DAYS.between(release(m, today), today);
            list.add(map("movieId", m.movieId, "movieName", m.movieName, "movieScore", m.score,
                    "boxoffice", String.valueOf(round(boxTo(m, today, today), 2)),
                    "moviePhoto", base + "/img/poster/" + m.movieId + ".png",
                    "message", k < 0 ? "点映中，" + (-k) + "天后上映" : "上映第" + (k + 1) + "天"));
        }
        return ok(list);
    }

    private Object feedback(Map<String, String> q) {
        String text = q.get("feedback") == null ? "" : q.get("feedback");
        String contact = q.get("contact") == null ? "" : q.get("contact").trim();
        if (text.trim().isEmpty()) {
            return error(1, "反馈内容不能为空");
        }
        if (text.length() > 200) {
            return error(1, "意见不能超过200个字");
        }
        if (!PHONE.matcher(contact).matches() && !EMAIL.matcher(contact).matches()) {
            return error(1, "手机号或邮箱格式不正确");
        }
        Map<String, String> item = new LinkedHashMap<String, String>();
        item.put("feedback", text);
        item.put("contact", contact);
        feedback.add(item);
        return ok(map("count", feedback.size()));
    }

    private Object update(Map<String, String> q, String base) {
        updateChecks.add(q);
        String cuid = q.containsKey("cuid") ? q.get("cuid") : "";
        int index, versionCode;
        try {
            index = Integer.parseInt(q.get("index"));
            versionCode = Integer.parseInt(q.get("versionCode"));
            Long.parseLong(q.get("t"));
            Integer.parseInt(q.get("osVersion"));
        } catch (NumberFormatException e) {
            return error(1, "缺少或无效的参数 index/versionCode/t/osVersion");
        }
        if (index < 0 || index >= data.signKeys.size()) {
            return error(1, "index 超出范围");
        }
        String expected = md5(bytes("naappbaidumovie" + q.get("osVersion") + cuid + versionCode + q.get("t")
                + data.signKeys.get(index)));
        if (!expected.equals(q.get("s"))) {
            return error(2, "签名错误");
        }
        Version v = data.latestVersion;
        if (versionCode >= v.updateVersion) {
            return ok(map("isUpdate", 0));
        }
        return ok(map("isUpdate", 1, "updateVersion", v.updateVersion, "updateVersionName", v.updateVersionName,
                "fileName", v.fileName, "fileUrl", base + "/download/" + v.fileName, "md5", md5(packageBytes)));
    }

    private static Map<String, Object> ok(Object payload) {
        return map("status", 0, "msg", "", "data", payload);
    }

    private static Map<String, Object> error(int status, String msg) {
        return map("status", status, "msg", msg);
    }

    /** An ordered JSON object from key, value pairs. */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    /** {http status, title, body html} for a page path, or null when there is no such page. */
    private String[] page(String path, Map<String, String> q, LocalDate today, String base) {
        double[] now = dayTotal(today, today);
        if (path.equals("/")) {
            return new String[] {"200", "票房", "<p>" + today.format(DAY) + " 实时票房 " + fmt(now[0]) + " 万 · "
                    + link(base + "/cinema", "影院") + " · " + link(base + "/schedule", "全国排片") + "</p>"
                    + movieTable(today, base, null)};
        } else if (path.equals("/cinema")) {
            String tab = q.containsKey("tab") ? q.get("tab") : "";
            int metric = tab.equals("line") ? 0 : tab.equals("shadow") ? 2 : 3;
            List<String[]> rows = new ArrayList<String[]>();
            for (Map.Entry<String, String> c : data.cities.entrySet()) {
                double value = 0;
                List<Movie> movies = showing(today, c.getKey());
                for (Movie m : movies) {
                    value += day(m, today, today)[metric] / m.cities.size();
                }
                rows.add(new String[] {link(base + "/schedule/city?cityId=" + c.getKey(), c.getValue()),
                        String.valueOf(movies.size()), metric == 0 ? fmt(value) : String.valueOf(Math.round(value))});
            }
            return new String[] {"200", metric == 0 ? "院线" : metric == 2 ? "影投" : "影院",
                    table(new String[] {"城市", "上映影片", metric == 0 ? "票房(万)" : metric == 2 ? "人次" : "场次"}, rows)};
        } else if (path.equals("/schedule")) {
            return new String[] {"200", "全国排片", "<p>" + today.format(DAY) + " 共 " + (long) now[3] + " 场</p>"
                    + movieTable(today, base, null)};
        } else if (path.equals("/schedule/city")) {
            StringBuilder b = new StringBuilder();
            for (Map.Entry<String, String> c : data.cities.entrySet()) {
                if (!q.containsKey("cityId") || q.get("cityId").equals(c.getKey())) {
                    b.append("<h2>").append(esc(c.getValue())).append("</h2>").append(movieTable(today, base, c.getKey()));
                }
            }
            return new String[] {"200", "城市排片", b.length() == 0 ? "<p>暂无该城市的排片</p>" : b.toString()};
        } else if (path.equals("/predict")) {
            List<String[]> rows = new ArrayList<String[]>();
            for (LocalDate d = today; !d.isAfter(horizon(today)); d = d.plusDays(1)) {
                double[] t = dayTotal(d, today);
                rows.add(new String[] {d.format(DAY) + " " + weekday(d), fmt(t[0]), fmt(t[1])});
            }
            return new String[] {"200", "票房预测", "<p>今日预测 " + fmt(now[1]) + " 万，已售 " + fmt(now[0]) + " 万</p>"
                    + table(new String[] {"日期", "已售(万)", "预测(万)"}, rows)};
        } else if (path.equals("/detail/movie")) {
            Movie m = movie(q.get("movieId"));
            if (m == null) {
                return new String[] {"404", "未找到影片", "<p>没有这部影片。</p>"};
            }
            List<String[]> rows = new ArrayList<String[]>();
            for (LocalDate d = today.minusDays(6); !d.isAfter(today); d = d.plusDays(1)) {
                double[] v = day(m, d, today);
                if (v != null) {
                    rows.add(new String[] {d.format(DAY), fmt(v[0]), String.valueOf((long) v[3])});
                }
            }
            return new String[] {"200", m.movieName, "<img src=\"" + base + "/img/poster/" + m.movieId + ".png\" alt=\"\">"
                    + "<p>导演：" + esc(m.director) + "<br>演员：" + esc(m.movieActor) + "<br>类型：" + esc(m.movieType) + " · "
                    + m.runTime + "分钟 · " + m.playerType + "<br>上映日期：" + release(m, today).format(DAY) + "<br>累计票房："
                    + fmt(boxTo(m, today, today)) + " 万 · " + m.want + "人想看</p>"
                    + table(new String[] {"日期", "票房(万)", "场次"}, rows)};
        }
        return null;
    }

    /** Today's movies (of the city, or nationwide for null): box office, shows and schedule share. */
    private String movieTable(LocalDate today, String base, String city) {
        List<Movie> movies = showing(today, city);
        double allShows = 0;
        for (Movie m : movies) {
            allShows += day(m, today, today)[3] / (city == null ? 1 : m.cities.size());
        }
        List<String[]> rows = new ArrayList<String[]>();
        for (Movie m : movies) {
            double[] v = day(m, today, today);
            int n = city == null ? 1 : m.cities.size();
            rows.add(new String[] {link(base + "/detail/movie?movieId=" + m.movieId, m.movieName), fmt(v[0] / n),
                    String.valueOf(Math.round(v[3] / n)), pct(v[3] / n, allShows) + "%"});
        }
        return table(new String[] {"影片", "票房(万)", "场次", "排片占比"}, rows);
    }

    private static String table(String[] head, List<String[]> rows) {
        if (rows.isEmpty()) {
            return "<p>暂无数据</p>";
        }
        StringBuilder b = new StringBuilder("<table><tr>");
        for (String h : head) {
            b.append("<th>").append(h).append("</th>");
        }
        b.append("</tr>");
        for (String[] row : rows) {
            b.append("<tr>");
            for (String cell : row) {
                b.append("<td>").append(cell).append("</td>");
            }
            b.append("</tr>");
        }
        return b.append("</table>").toString();
    }

    private static String link(String href, String text) {
        return "<a href=\"" + href + "\">" + esc(text) + "</a>";
    }

    /** A solid-colour PNG poster per movie, the colour taken from its id. */
    private static byte[] poster(Movie m) throws IOException {
        BufferedImage img = new BufferedImage(120, 168, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((float) Math.abs(m.movieId.hashCode() * 0.618034 % 1), 0.55f, 0.8f));
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** The update package: a zip holding the version data, with fixed entry times so its md5 is stable. */
    private byte[] buildPackage() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(out);
        String[][] entries = {{"version.json", GSON.toJson(data.latestVersion)},
                {"README.txt", "Update package " + data.latestVersion.updateVersionName + " served by the stand-in API server.\n"}};
        for (String[] e : entries) {
            ZipEntry entry = new ZipEntry(e[0]);
            entry.setTime(946684800000L);
            zip.putNextEntry(entry);
            zip.write(bytes(e[1]));
            zip.closeEntry();
        }
        zip.close();
        return out.toByteArray();
    }

    private Movie movie(String id) {
        for (Movie m : data.movies) {
            if (m.movieId.equals(id)) {
                return m;
            }
        }
        return null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = decode(eq < 0 ? pair : pair.substring(0, eq));
                if (!key.isEmpty() && !q.containsKey(key)) {
                    q.put(key, eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
        }
        return q;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static LocalDate parseDate(String s) {
        try {
            return s == null ? null : LocalDate.parse(s, DAY);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static String weekday(LocalDate d) {
        return WEEKDAYS[d.getDayOfWeek().getValue() - 1];
    }

    private static double round(double v, int digits) {
        double f = Math.pow(10, digits);
        return Double.isNaN(v) || Double.isInfinite(v) ? 0 : Math.round(v * f) / f;
    }

    private static double pct(double part, double whole) {
        return whole <= 0 ? 0 : round(part * 100 / whole, 1);
    }

    private static String fmt(double v) {
        return String.format("%.2f", v);
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static String md5(byte[] b) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(b)) {
                sb.append(String.format("%02x", x & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head ? -1 : body.length);
        if (!head) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
    }
}
