/*
 * Crawls the web for phone numbers. It starts from a search API's results for a keyword, or from a
 * URL queue saved by an earlier run. Callers set the context, views, activity and limits, then
 * execute the task. onPreExecute takes the wake and Wi-Fi locks and creates the shared queues.
 * runScanLoop fills the queue, starts ScanWorker threads and watches them. Each worker takes URLs
 * from the shared "common" list, fetches the page, and passes it to extractPhones and then
 * collectLinks. It posts new numbers to the UI and to Main.saveResults. onScanFinished releases
 * the locks and resets the inputs on the UI thread.
 */
package com.galnotor;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.util.Pair;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;

/**
 * Each queue map holds a single key, "common", whose value is a synchronized list. Its fields are
 * read and written by the worker threads, the task's background thread and the UI thread.
 */
public class PhoneScanTask extends AsyncTask {

    /**
     * Replaced in onPreExecute by a Handler on the thread that runs it, so a handler passed to
     * setHandler is overwritten.
     */
    Handler handler;

    /**
     * cacheLock makes the check-and-add on foundPhones and the phoneCount increment one step;
     * saveLock lets only one Main.saveResults call run at a time.
     */
    Object cacheLock = new Object();
    Object saveLock = new Object();
    /**
     * Lines of the BLACK_MX_SERVER preference; each candidate link is checked against them by
     * AppUtils.isBlacklisted.
     */
    public String[] urlBlacklist;

    private Context context;
    private Button startButton;
    private EditText urlInput, keywordInput;
    private TextView countView,logView,bufferView;
    private Main mainActivity;
    private String sourceName;
    private boolean showUrl = true;
    /**
     * Workers poll this once a second while it is set.
     */
    private volatile boolean paused = false;
    private int workerCount = 1;
    /**
     * Sets the idle exit threshold of a worker in pushing mode: it leaves after this many
     * one-second waits on an empty queue.
     */
    private static int threadCount = 2;
    /**
     * Compared with the Content-Length header; a response without that header reports -1 and is
     * always read.
     */
    private static int maxPageLength = 2000000;
    /**
     * Region used to parse numbers that have no country prefix; "US" also turns on the
     * 12-character and validity checks in extractPhones.
     */
    public static String countryCode = "US";


    /**
     * When the queue grows past this size, crawling switches to pushing mode; it also sets the
     * initial list capacity (plus 100).
     */
    private int cacheLimit = 20000;
    /**
     * FIFO of URLs to fetch: workers remove index 0 and collectLinks appends. Set to null by
     * onScanFinished.
     */
    ConcurrentHashMap urlQueue = null;
    /**
     * Every URL fetched while not pushing; it is cleared and set to null when pushing starts.
     */
    ConcurrentHashMap processedUrls = null;
    /**
     * E.164 numbers already reported in this run, shared by all workers to drop duplicates.
     */
    Set foundPhones = Collections.synchronizedSet(new HashSet());
    private int resultLimit = 0;
    private boolean running = false;
    private volatile boolean stopRequested = false;
    /**
     * Set only by stopByUser; it makes runScanLoop keep the saved queue and flags so the next
     * start resumes.
     */
    private volatile boolean stoppedByUser = false;
    /**
     * Pushing mode: workers stop collecting links and only drain the queue.
     */
    private volatile boolean pushing = false;
    /**
     * Incremented once per fetch attempt by every worker; the supervisor samples it to spot
     * stalls, and workers use it to pace UI refreshes.
     */
    AtomicInteger requestCount = new AtomicInteger(0);
    /**
     * Pairs of (requestCount, time in ms), one per supervisor round, trimmed to about 61.
     */
    List stepHistory = new ArrayList();
    /**
     * Count of distinct numbers found; persisted as TOTAL_EMAILS and restored on resume.
     */
    int phoneCount = 0;
    /**
     * Seconds each worker sleeps after every page.
     */
    private int pauseCount = 0;
    PowerManager.WakeLock wakeLock = null;
    WifiManager.WifiLock wifiLock = null;
    int spareCount = 0;
    /**
     * Bounds on the E.164 string length, '+' included; the defaults 0 and 1000 accept any length
     * until preferences override them. They are static, so they carry over between runs.
     */
    static int minPhoneLength = 0;
    static int maxPhoneLength = 1000;
    /**
     * (key, search engine id) pairs filled in onPreExecute; one is drawn at random when none is
     * configured and on each retry.
     */
    List apiKeys = new ArrayList();
    /**
     * Greedy runs of digits with an optional leading '+', parentheses, dots, spaces and hyphens; a
     * match can span several numbers or be empty, so extractPhones filters each one.
     */
    Pattern phonePattern = Pattern.compile("(\\+*\\d*\\(*\\.*\\d+\\s*\\)*\\.*\\s*\\-*\\d*\\.*\\s*-*\\s*\\d*\\.*\\s*-*\\s*\\d*\\.*\\s*-*\\s*\\d*)+");


    /**
     * Returns CSV lines "phone,\"url\"" for numbers in the page text not seen before in this run,
     * or "" when there are none. currentText is the parsed body text; pageBuffer is the raw HTML,
     * which must still be whole, so this runs before collectLinks.
     */
    private String extractPhones(String currentText, StringBuffer pageBuffer, String currentUrl) {
        Matcher matcher = phonePattern.matcher(currentText);
        String phoneList = "";
        while (matcher.find()) {
            String trimmedPhone = matcher.group().trim();
            // A candidate must also appear literally in the raw HTML, not only in the text jsoup
            // produced.
            if (pageBuffer.indexOf(trimmedPhone) < 0) continue;
            // Takes the first occurrence in the text, not the matcher's position, so a repeated
            // string is always judged by its first place.
            int startPos = currentText.indexOf(trimmedPhone);
            if (startPos < 0) continue;

            // Drops a candidate glued to a preceding letter, as in "ID5551234"; the check applies
            // only when at least two characters come before it.
            if (startPos > 1 &&
                    ('a' <= currentText.charAt(startPos - 1) && currentText.charAt(startPos - 1) <= 'z'
                            || 'A' <= currentText.charAt(startPos - 1) && currentText.charAt(startPos - 1) <= 'Z')) {
                continue;
            }

            // Drops a candidate followed by a letter or '%', as in "50%". A match that ends the
            // text makes charAt throw, which is caught, and the candidate is kept.
            try {
                int endPos = startPos + trimmedPhone.length();
                if ('a' <= currentText.charAt(endPos) && currentText.charAt(endPos) <= 'z'
                        || 'A' <= currentText.charAt(endPos) && currentText.charAt(endPos) <= 'Z'
                        || '%' == currentText.charAt(endPos)) {
                    continue;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            trimmedPhone.trim().replace(".", "").replace("(", "")
                    .replace(")", "").replace("-", "").replace(" ", "");

            // Returns null when parsing fails or the length bounds reject it.
            trimmedPhone = toPhoneNumber(trimmedPhone);
            // For US the E.164 form must be 12 characters, "+1" plus ten digits: "212-555-0123"
            // becomes "+12125550123".
            if (trimmedPhone == null || ("US".equalsIgnoreCase(countryCode) && trimmedPhone.length() != 12)
                    || ("US".equalsIgnoreCase(countryCode) && !AppUtils.isValidUsNumber(trimmedPhone))) {
                continue;
            }

            Log.e("extractorphone", "before: " + matcher.group().trim() + ", good phone found:  " + trimmedPhone + " : " + currentUrl);

            // Holding the lock across contains, the counter and add means two workers finding the
            // same number count it once.
            synchronized (cacheLock) {
                if (!foundPhones.contains(trimmedPhone)) {
                    phoneCount++;
                    // Quotes in the URL are doubled for CSV, so a"b is written as "a""b".
                    phoneList += trimmedPhone + ",\"" + currentUrl.replaceAll("\"", "\"\"") + "\"\n";
                    foundPhones.add(trimmedPhone);
                }
            }
        }
        return phoneList;
    }

    /**
     * Takes links out of pageBuffer destructively, at most 999 in all. Each round finds the
     * earliest "href" or "HREF" and reads the value after the next quote up to a space or quote.
     * It resolves the value against currentUrl and queues it if it is new and not blacklisted.
     * Then it deletes the buffer up to that point.
     */
    private void collectLinks(String currentUrl, StringBuffer pageBuffer) {
        int count = 0;
        boolean urlAdded = false;
        while (++count != 1000) {
            if (count % 100 == 0) System.gc();

            int textLength = pageBuffer.length();
            int startIdx = pageBuffer.indexOf("href");
            int upperStartIdx = pageBuffer.indexOf("HREF");
            // MAX_VALUE stands in for "absent" so that a missing case variant never wins the min.
            if (startIdx < 0) startIdx = Integer.MAX_VALUE;
            if (upperStartIdx < 0) upperStartIdx = Integer.MAX_VALUE;
            startIdx = Math.min(startIdx, upperStartIdx);

            if (startIdx < 0 || startIdx == Integer.MAX_VALUE) break;

            // With no quote after href, the value starts at "href" itself.
            for (int i = startIdx; i < textLength; i++) {
                if (pageBuffer.charAt(i) == '\'' || pageBuffer.charAt(i) == '"') {
                    startIdx = i + 1;
                    break;
                }
            }

            int endIdx = -1;
            for (int i = startIdx; i < textLength; i++) {
                if (pageBuffer.charAt(i) == ' ' || pageBuffer.charAt(i) == '"' || pageBuffer.charAt(i) == '\'') {
                    endIdx = i;
                    break;
                }
            }
            // No terminator left: the method returns without the queue-save step below.
            if (endIdx == -1) return;

            String nextUrl = pageBuffer.substring(startIdx, endIdx);
            nextUrl = resolveUrl(currentUrl, nextUrl);
            // The duplicate checks read processedUrls, which exists only while not pushing; the
            // worker calls this method only in that mode.
            if (nextUrl != null && !currentUrl.equalsIgnoreCase(nextUrl)
                    && !((List) processedUrls.get("common")).contains(nextUrl)
                    && ((List) urlQueue.get("common")).indexOf(nextUrl) < 0) {
                if (!AppUtils.isBlacklisted(urlBlacklist, nextUrl)) {
                    synchronized (cacheLock) {
                        ((List) urlQueue.get("common")).add(nextUrl);
                        urlAdded = true;
                    }
                }
            }
            // Removing the consumed prefix makes the next indexOf find the following href.
            pageBuffer.delete(0, endIdx);
        }

        // For one run in four that added links, the whole queue is saved as newline-separated text
        // to URL_CACHE for resuming. The iteration locks the list itself, as a synchronized list
        // needs.
        if (urlAdded && Math.random() < .25) {
            synchronized (urlQueue.get("common")) {
                StringBuffer urlCacheBuffer = new StringBuffer("");
                for (Object nextUrl : ((List) urlQueue.get("common"))) {
                    urlCacheBuffer.append(nextUrl);
                    urlCacheBuffer.append("\n");
                }
                AppUtils.putString(context, "URL_CACHE", "URL_CACHE", urlCacheBuffer.toString());
            }
        }
    }


    /**
     * Parses with countryCode as the default region and formats as E.164. For example,
     * "212-555-0123" with US gives "+12125550123". Strings shorter than 4, parse errors and
     * lengths outside the bounds give null.
     */
    private static String toPhoneNumber(String trimmedPhone)
    {
        if(trimmedPhone.length()<4)return null;

        Phonenumber.PhoneNumber phone;
        try {
            phone = PhoneNumberUtil.getInstance().parse(trimmedPhone, countryCode);
            String formatWithE164 = PhoneNumberUtil.getInstance().format(phone, PhoneNumberUtil.PhoneNumberFormat.E164);
            if(formatWithE164.length()>=minPhoneLength && formatWithE164.length()<=maxPhoneLength)
                return  formatWithE164;
            else return null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null for empty values and for URLs ending in a listed file extension. The extension
     * test looks at the end of the whole string, so "x.pdf?dl=1" passes. Absolute values are
     * returned as they are.
     */
    private String resolveUrl(String base, String url) {
        if (url.length() == 0) return null;

        String lowerUrl = url.toLowerCase();
        if (lowerUrl.endsWith(".png")
                || lowerUrl.endsWith(".jpg")
                || lowerUrl.endsWith(".gif")
                || lowerUrl.endsWith(".dtd")
                || lowerUrl.endsWith(".xsd")
                || lowerUrl.endsWith(".css")
                || lowerUrl.endsWith(".css")
                || lowerUrl.endsWith(".js")
                || lowerUrl.endsWith(".msi")
                || lowerUrl.endsWith(".pdf")
                || lowerUrl.endsWith(".exe")
                || lowerUrl.endsWith(".zip")
                || lowerUrl.endsWith(".rar")
                || lowerUrl.endsWith(".tar")
                || lowerUrl.endsWith(".tar.gz")
                || lowerUrl.endsWith(".jar")
                || lowerUrl.endsWith(".war")
                || lowerUrl.endsWith(".ear")
                || lowerUrl.endsWith(".doc")
                || lowerUrl.endsWith(".docx")
                || lowerUrl.endsWith(".xls")
                || lowerUrl.endsWith(".xlsx")
                || lowerUrl.endsWith(".iso")
                || lowerUrl.endsWith(".mpg")
                || lowerUrl.endsWith(".mkv")
                || lowerUrl.endsWith(".swf")
                || lowerUrl.endsWith(".ppt")
                || lowerUrl.endsWith(".mp3")
                || lowerUrl.endsWith(".avi")
                || lowerUrl.endsWith(".bmp")
                || lowerUrl.endsWith(".flv"))
            return null;

        if (lowerUrl.startsWith("http://")
                || lowerUrl.startsWith("https://")
                || lowerUrl.startsWith("www."))
            return url;

        int domainEnd = base.indexOf("/", base.indexOf("."));
        if (url.charAt(0) == '/') url = url.substring(1);
        else if (domainEnd > 0) domainEnd = base.replaceAll("[?#].*", "").lastIndexOf("/");
        if (domainEnd > 0) return base.substring(0, domainEnd) + "/" + url;
        else return base + "/" + url;
    }

    public void setResultLimit(int resultLimit) {
        this.resultLimit = resultLimit;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setUrlInput(EditText urlInput) {
        this.urlInput = urlInput;
    }

    public void setKeywordInput(EditText keywordInput) {
        this.keywordInput = keywordInput;
    }

    /**
     * Also clears running; runScanLoop then clears the resume state when it ends.
     */
    public void setStopRequested(boolean stopRequested) {
        this.running = false;
        this.stopRequested = stopRequested;
    }

    /**
     * Same as setStopRequested, but the queue and flags are kept so the next start resumes.
     */
    public void stopByUser(boolean stopRequested) {
        this.running = false;
        this.stopRequested = stopRequested;
        stoppedByUser = true;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Read in onPreExecute for the list capacity, so set it before execute.
     */
    public void setCacheLimit(int cacheLimit) {
        this.cacheLimit = cacheLimit;
    }

    public void setMainActivity(Main mainActivity) {
        this.mainActivity = mainActivity;
    }

    public void setStartButton(Button startButton) {
        this.startButton = startButton;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public void setShowUrl(boolean showUrl) {
        this.showUrl = showUrl;
    }

    public void setCountView(TextView countView) {
        this.countView = countView;
    }

    public void setLogView(TextView logView) {
        this.logView = logView;
    }

    public void setBufferView(TextView bufferView) {
        this.bufferView = bufferView;
    }

    /**
     * Read when runScanLoop starts and restarts workers.
     */
    public void setWorkerCount(int workerCount) {
        this.workerCount = workerCount;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // params[0] is the search keyword, used only when no saved run is resumed.
        return runScanLoop((String[]) params);
    }

    @Override
    protected void onPostExecute(Object o) {
        // Runs on the UI thread after runScanLoop, which always returns null.
        onScanFinished((Void) o);
    }

    /**
     * One fetch loop per thread. Workers share the queue and counters of the enclosing task, and
     * the supervisor in runScanLoop interrupts and halts them.
     */
    private class ScanWorker extends Thread {

        String pageUrl;
        volatile boolean halted = false;
        /**
         * Volatile so halt, called from the supervisor thread, sees the connection in use.
         */
        volatile HttpURLConnection urlConnection = null;

        public ScanWorker() {
        }

        private void refreshMainView() {
            // Any Throwable from the activity is printed so the posted refresh cannot crash the UI
            // thread.
            try {
                mainActivity.refreshView();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        // ends the worker after its page, and its page now when it is blocked reading it
        void halt() {
            halted = true;
            // A local copy, because the worker may set the field to null between the check and the
            // disconnect.
            HttpURLConnection connection = urlConnection;
            if (connection != null) connection.disconnect();
        }

        @Override
        public void run() {
            super.run();
            int restCount = 0;
            int pageCount = 0;

            // The page filter is read once, when the worker starts.
            String pageContains = AppUtils.getString(context, "PAGE_CONTAINS", "PAGE_CONTAINS", "");
            while (!stopRequested && !halted) {
                // If the sleep is interrupted, control falls through and one page is processed
                // while paused.
                if (paused) {
                    try {
                        Thread.sleep(1000);
                        continue;
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }

                // An empty queue clears the saved cache. restCount is never reset, so the worker
                // exits after 2 idle seconds in pushing mode or 22 otherwise, counted over its
                // life. After a wait the loop goes on, and remove(0) may throw on the empty list;
                // the outer catch handles that.
                if (((List) urlQueue.get("common")).isEmpty()) {
                    AppUtils.putString(context, "URL_CACHE", "URL_CACHE", "");
                    if (restCount >= threadCount + (pushing ? 0 : 20)) return;
                    else try {
                        Thread.sleep(1000);
                        restCount++;
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }

                // Refreshes every 25th request below 400 (24, 49, ...) and every 20th after (419,
                // 439, ...).
                if ((requestCount.get() < 400 && requestCount.get() % 25 == 24) || (requestCount.get() >= 400 && requestCount.get() % 20 == 19))
                    handler.post(() -> refreshMainView());

                // Counted before fetching, so failed fetches still show as progress to the stall
                // check.
                requestCount.incrementAndGet();

                pageCount++;
                if (pageCount % 200 == 0) System.gc();
                urlConnection = null;
                try {
                    pageUrl = (String) ((List) urlQueue.get("common")).remove(0);
                    String pageUrlFinal = pageUrl;
                    // In pushing mode processedUrls is null. Instead, IS_PUSHING is stored as
                    // false, which runScanLoop reads on resume as pushing mode.
                    if(!pushing ) ((List) processedUrls.get("common")).add(pageUrl);
                    else AppUtils.putBoolean(context, "IS_PUSHING", "IS_PUSHING", false);

                    URL url = new URL(pageUrl);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setDoInput(true);
                    urlConnection.setReadTimeout(1 * 60 * 1000);
                    urlConnection.setConnectTimeout(1 * 60 * 1000);
                    urlConnection.connect();
                    // Marks a run in progress so a later start reloads URL_CACHE.
                    AppUtils.putBoolean(context, "IS_RUNNUNG", "IS_RUNNUNG", true);

                    // continue still runs the finally block, which disconnects.
                    if (200 != urlConnection.getResponseCode()) continue;
                    if (urlConnection.getContentLength() > maxPageLength) continue;
                    StringBuffer pageBuffer = new StringBuffer(IOUtils.toString(urlConnection.getInputStream()));

                    // Case-insensitive filter; skipped pages give neither numbers nor links, so
                    // the crawl does not spread through them.
                    if (pageContains != null && pageContains.length() > 0 && !pageBuffer.toString().toLowerCase().contains(pageContains.toLowerCase())) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                logView.setText("Skipped because page not contains: '"+pageContains+"' *" + pageUrlFinal + "*\n" + logView.getText().toString());
                            }

                        });
                        continue;
                    }
                    
                    String phoneList = "";
                    try {
                        // " g " before each closing tag keeps text from adjacent elements apart:
                        // "<span>555</span><span>0123</span>" gives "555 g 0123 g" instead of
                        // "5550123".
                        org.jsoup.nodes.Document doc = Jsoup.parse(pageBuffer.toString().replace("</", " g </"));
                        String text = doc.body ().text();
                        phoneList = extractPhones(text, pageBuffer, pageUrl);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                    try {
                        if (!pushing) {
                            collectLinks(pageUrl, pageBuffer);
                            // With cacheLimit 20000, the page that grows the queue to 20001
                            // switches every worker to draining. The processed list is dropped to
                            // free memory.
                            if (((List) urlQueue.get("common")).size() > cacheLimit) {
                                pushing = true;
                                processedUrls.clear();
                                processedUrls = null;
                                System.gc();
                            }
                        }

                        // In pushing mode the queue is saved after about one page in four.
                        if (pushing && Math.random() < .25) {
                            synchronized (urlQueue.get("common")) {
                                StringBuffer urlCacheBuffer = new StringBuffer("");
                                for (Object nextUrl : (List) urlQueue.get("common")) {
                                    urlCacheBuffer.append(nextUrl);
                                    urlCacheBuffer.append("\n");
                                }
                                AppUtils.putString(context, "URL_CACHE", "URL_CACHE", urlCacheBuffer.toString());
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                    // Posts when URLs are shown, when numbers were found, or otherwise half the
                    // time.
                    if (showUrl || phoneList.length() > 1 || Math.random() < .5) {
                                final String phoneListFinal = phoneList;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        // onScanFinished may have nulled the queue; a new empty
                                        // one keeps the size read below from throwing.
                                        if (PhoneScanTask.this.urlQueue == null) {
                                            PhoneScanTask.this.urlQueue = new ConcurrentHashMap();
                                            PhoneScanTask.this.urlQueue.put("common", Collections.synchronizedList(new ArrayList(cacheLimit + 100)));
                                        }

                                        bufferView.setText("Buffer: " + ((List) urlQueue.get("common")).size());

                                        // New entries are prepended, so keeping the first 3000
                                        // characters keeps the newest; this happens on one post in
                                        // four once the log passes 5000.
                                        if (new Random().nextInt(4) == 1 && logView.getText().toString().length() > 5000)
                                            logView.setText(logView.getText().toString().substring(0, 3000));

                                        if (showUrl) {
                                            logView.setText(phoneListFinal + "*" + pageUrlFinal + "*\n" + logView.getText().toString());
                                        } else
                                            logView.setText(phoneListFinal + logView.getText().toString());

                                        countView.setText("" + phoneCount);


                                        AppUtils.putInt(context, "TOTAL_EMAILS", "TOTAL_EMAILS", phoneCount);

                                        // More than 4 characters means at least one CSV line is
                                        // there to save.
                                        if (phoneListFinal.length() > 4) {
                                            synchronized (PhoneScanTask.this.saveLock) {
                                                try {
                                                    Main.saveResults(context, sourceName, phoneListFinal);
                                                } catch (Throwable e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                                });

                    }

                    try {
                        // An interrupt from the supervisor ends this sleep early.
                        if (pauseCount > 0)
                            Thread.sleep(pauseCount * 1000);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                } catch (Throwable error) {
                    try {
                        Thread.sleep(2000);
                    } catch (Throwable me) {
                        me.printStackTrace();
                    }
                    error.printStackTrace();
                } finally {
                    if (urlConnection != null) try {
                        urlConnection.disconnect();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }

        }
    }

    /**
     * Fills the queue, runs the workers and supervises them until they all exit, a stop is
     * requested or the network is lost. A saved run is reloaded when IS_RUNNUNG is set and
     * URL_CACHE is not empty; otherwise seed links come from search result pages.
     */
    protected Void runScanLoop(String... params) {
        // A process-wide security property; 0 turns off caching of DNS lookups.
        Security.setProperty("networkaddress.cache.ttl", "0");
        boolean noNetwork = false;
        try {
            String min = AppUtils.getString(context, "PHONE_LENGTH_FROM", "PHONE_LENGTH_FROM", "");
            // A bad value keeps the previous static bound.
            if (min != null && min.length() > 0) minPhoneLength = Integer.parseInt(min.trim());
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            String max = AppUtils.getString(context, "PHONE_LENGTH_TO", "PHONE_LENGTH_TO", "");
            if (max != null && max.length() > 0) maxPhoneLength = Integer.parseInt(max.trim());
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // foundPhones starts empty on resume, so numbers saved by the earlier run are not
        // excluded.
        if (AppUtils.getBoolean(context, "IS_RUNNUNG", "IS_RUNNUNG", false) && AppUtils.getString(context, "URL_CACHE", "URL_CACHE", "").length() > 0) {
            for (String url : AppUtils.getString(context, "URL_CACHE", "URL_CACHE", "").split("\n")) {
                if (url != null && url.length() > 0)
                    ((List) urlQueue.get("common")).add(url);
            }
            // true, written at each start, means not pushing; false, written by workers while
            // pushing, restores pushing mode.
            if (AppUtils.getBoolean(context, "IS_PUSHING", "IS_PUSHING", true))
                pushing = false;
            else
                pushing = true;
            phoneCount = AppUtils.getInt(context, "TOTAL_EMAILS", "TOTAL_EMAILS", 0);
        } else {
            try {
                AppUtils.putInt(context, "TOTAL_EMAILS", "TOTAL_EMAILS", 0);
                String country = AppUtils.getString(context, "COUNTRY_SCAN", "COUNTRY_SCAN", AppUtils.getDefaultCountry(context)).trim().toUpperCase();
                String key = AppUtils.getString(context, "GOOGLE_APIKEY", "GOOGLE_APIKEY", "");
                String searchEngineId = AppUtils.getString(context, "GOOGLE_SEARCH_ID", "GOOGLE_SEARCH_ID", "");
                // Without a configured key and engine id, a random built-in pair is used.
                if (key == null || key.length() == 0 || searchEngineId == null || searchEngineId.length() == 0) {
                    Pair sample = (Pair) apiKeys.get(new Random().nextInt(apiKeys.size()));
                    key = (String) sample.first;
                    searchEngineId = (String) sample.second;
                }
                // start takes 1, 11, ..., 81: up to nine requests of 10 results. The three retries
                // are shared by all pages.
                int retryCount = 3;
                int x = 1;
                while (x <= 81) {
                    HttpURLConnection urlConnection = null;
                    try {

                        // The SEARCH_API preference can replace the endpoint. cr is added only
                        // with a country, and the keyword is URL-encoded.
                        String searchUrl = String.format(AppUtils.getString(context, "SEARCH_API", "SEARCH_API", "https://customsearch.googleapis.com/customsearch/v1") + "?num=10%s&q=%s&key=%s&cx=%s&start=%s",
                                (country != null && country.length() > 0 ? "&cr=country" + country : ""), URLEncoder.encode(params[0].trim()), key, searchEngineId, x);
                        URL url = new URL(searchUrl);
                        urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.setDoInput(true);
                        urlConnection.setReadTimeout(1 * 60 * 1000);
                        urlConnection.connect();

                        boolean found = false;
                        JSONObject fullres = new JSONObject(IOUtils.toString(urlConnection.getInputStream()));
                        // optJSONArray gives null without "items"; items.length() then throws, and
                        // the catch below takes the retry path.
                        JSONArray items = fullres.optJSONArray("items");

                        for (int i = 0; i < items.length(); i++) {
                            String huntedLink = items.getJSONObject(i).getString("link");
                            Log.e("huntedLink", huntedLink);
                            ((List) urlQueue.get("common")).add(huntedLink);
                            found = true;
                        }

                        // Retries happen only when the device default country is US: another
                        // random key is drawn, and continue repeats the same start index.
                        if (!found && retryCount > 0 && "US".equalsIgnoreCase(AppUtils.getDefaultCountry(context))) {
                            Log.e("retrying", "retry!: " + retryCount);
                            retryCount--;
                            Pair sample = (Pair) apiKeys.get(new Random().nextInt(apiKeys.size()));
                            key = (String) sample.first;
                            searchEngineId = (String) sample.second;
                            // query the same result page again with another key
                            continue;
                        }

                    } catch (Throwable e) {
                        e.printStackTrace();

                        // With no retries left the page is skipped by advancing x.
                        if (retryCount > 0 && "US".equalsIgnoreCase(AppUtils.getDefaultCountry(context))) {
                            Log.e("retrying1", "retry!: " + retryCount);
                            retryCount--;
                            Pair sample = (Pair) apiKeys.get(new Random().nextInt(apiKeys.size()));
                            key = (String) sample.first;
                            searchEngineId = (String) sample.second;
                            continue;
                        }
                    } finally {
                        // This finally block also runs on continue.
                        if (urlConnection != null) urlConnection.disconnect();
                    }

                    x += 10;

                    if (x == 51)
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                logView.setText("Collecting links....\n" + logView.getText().toString());
                            }

                        });

                    if (x == 81)
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                logView.setText("Still collecting links, please wait....\n" + logView.getText().toString());
                            }

                        });
                }

            } catch (Throwable error) {
                error.printStackTrace();
            }
        }

        running = true;

        AppUtils.putBoolean(context, "IS_RUNNUNG", "IS_RUNNUNG", true);
        // Stored as true so a resume begins outside pushing mode until a worker writes false.
        AppUtils.putBoolean(context, "IS_PUSHING", "IS_PUSHING", true);

        ScanWorker workers[] = new ScanWorker[workerCount];
        for (int c = 0; c < workerCount; c++) {
            workers[c] = new ScanWorker();
            workers[c].start();
        }

        // Gives workers up to 50 s before supervising; once stop is requested, the rounds pass
        // without sleeping.
        for (int i = 0; i < 10; i++) {
            try {
                if (!stopRequested) Thread.sleep(5 * 1000);
            } catch (Throwable e) {
                e.printStackTrace();
                break;
            }
        }

        boolean allWorkersStopped = false;
        int msSleep = 10000;
        do {
            // One sample is added per round, so the list stays at about 61 entries.
            if (stepHistory.size() > 60) {
                for (int y = 0; y < stepHistory.size() - 60; y++) {
                    stepHistory.remove(0);
                }
            }
            stepHistory.add(Pair.create(requestCount.get(), System.currentTimeMillis()));
            Log.e("count steps", "" + requestCount.get());

            try {
                // Drops to 1 s once a stop is requested or fewer than 20 URLs are queued, and
                // stays there for the rest of the run.
                if (stopRequested || (urlQueue.get("common") != null && ((List) urlQueue.get("common")).size() < 20))
                    msSleep = 1000;
                Log.e("+====sleep", "" + msSleep);
                Thread.sleep(msSleep);
            } catch (Throwable error) {
                error.printStackTrace();
            }

            allWorkersStopped = true;
            for (int a = 0; a < workerCount; a++) {
                if (workers[a].isAlive()) allWorkersStopped = false;
            }

            // restart the workers when the request count has not moved for more than 64 seconds
            if (!allWorkersStopped && stepHistory.size() > 5) {
                // Walks back from the newest sample to the newest one older than 64 s; with 10 s
                // rounds, that is about seven back.
                int y = stepHistory.size() - 1;
                Pair oldPair = null;
                while (y >= 0 && oldPair == null) if (System.currentTimeMillis() - (long) ((Pair) stepHistory.get(y)).second > 64000)
                    oldPair = (Pair) stepHistory.get(y);
                else y--;

                // Same count as then means no fetch started since. For example, 500 at 70 s ago
                // and 500 now triggers the restart.
                if (oldPair != null && (int) oldPair.first == requestCount.get()) {
                    for (int a = 0; a < workerCount; a++) {
                        try {
                            // Interrupts break sleeps; after 3 s, halt disconnects blocked reads.
                            // The old threads are not joined and end at their next halted check.
                            workers[a].interrupt();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }

                    try {
                        Thread.sleep(3000);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                    for (int a = 0; a < workerCount; a++) {
                        try {
                            workers[a].halt();
                            workers[a] = null;
                        } catch (Throwable e) {
                            workers[a] = null;
                            e.printStackTrace();

                        }
                    }

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            logView.setText("Unexpected issue, restarting all scanning processes...\n" + logView.getText().toString());
                        }

                    });

                    workers = new ScanWorker[workerCount];
                    for (int c = 0; c < workerCount; c++) {
                        workers[c] = new ScanWorker();
                        workers[c].start();
                    }

                    // Cleared so the next stall check waits for more than five new samples.
                    stepHistory.clear();

                    try {
                        Thread.sleep(5000);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }

            // Three checks, with waits of 1.5 s and 2.5 s between them. A third failure stops the
            // run, and the resume state is kept.
            if (!AppUtils.isNetworkAvailable(context)) {
                try {
                    Security.setProperty("networkaddress.cache.ttl", "0");
                    context.sendBroadcast(new Intent("com.google.android.intent.action.GTALK_HEARTBEAT"));
                    context.sendBroadcast(new Intent("com.google.android.intent.action.MCS_HEARTBEAT"));
                    Thread.sleep(1500);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                if (!AppUtils.isNetworkAvailable(context)) {
                    try {
                        Security.setProperty("networkaddress.cache.ttl", "0");
                        context.sendBroadcast(new Intent("com.google.android.intent.action.GTALK_HEARTBEAT"));
                        context.sendBroadcast(new Intent("com.google.android.intent.action.MCS_HEARTBEAT"));
                        Thread.sleep(2500);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    if (!AppUtils.isNetworkAvailable(context)) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                logView.setText("*LOST internet connection*\nClick 'Start' to resume, but please check internet connection first and add app to battery whitelist to make it run smoothly!\n" + logView.getText().toString());
                            }
                        });

                        Log.e("nowifi", "stop!");
                        stopRequested = true;
                        noNetwork = true;
                    }
                }
            }
        } while (!allWorkersStopped && !stopRequested);

        // Resume state is cleared only when the run ends without network loss or stopByUser.
        if (!noNetwork && !stoppedByUser) {
            AppUtils.putBoolean(context, "IS_RUNNUNG", "IS_RUNNUNG", false);
            AppUtils.putBoolean(context, "IS_PUSHING", "IS_PUSHING", false);
            AppUtils.putString(context, "URL_CACHE", "URL_CACHE", "");
        }

        running = false;
        return null;
    }

    public int getResultLimit() {
        return resultLimit;
    }

    public boolean isPausedFlag() {
        return paused;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * UI thread. Drops the queues and the found set, restores the inputs and releases the locks
     * from onPreExecute.
     */
    protected void onScanFinished(Void aVoid) {
        urlQueue = null;
        processedUrls = null;
        running = false;
        foundPhones = null;
        try {
            if (keywordInput != null) keywordInput.setEnabled(true);
            if (urlInput != null) urlInput.setEnabled(true);
            if (startButton != null) startButton.setText("Run");
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (wakeLock != null) wakeLock.release();
        if (wifiLock != null) wifiLock.release();
        if (mainActivity != null)
            mainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Toast.makeText(context, "Stopped!", Toast.LENGTH_LONG).show();

    }

    @Override
    protected void onPreExecute() {
        // UI thread, before runScanLoop; context must already be set. The partial wake lock keeps
        // the CPU running with the screen off.
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My Tag");
        wakeLock.acquire();
        PhoneScanTask.countryCode = AppUtils.getString(context, "COUNTRY_SCAN", "COUNTRY_SCAN", AppUtils.getDefaultCountry(context));

        // Six (key, engine id) pairs for random selection.
        apiKeys.add(Pair.create("YOUR_API_KEY_1", "YOUR_SEARCH_ENGINE_ID_1"));
        apiKeys.add(Pair.create("YOUR_API_KEY_2", "YOUR_SEARCH_ENGINE_ID_2"));
        apiKeys.add(Pair.create("YOUR_API_KEY_3", "YOUR_SEARCH_ENGINE_ID_3"));
        apiKeys.add(Pair.create("YOUR_API_KEY_4", "YOUR_SEARCH_ENGINE_ID_4"));
        apiKeys.add(Pair.create("YOUR_API_KEY_5", "YOUR_SEARCH_ENGINE_ID_5"));
        apiKeys.add(Pair.create("YOUR_API_KEY_6", "YOUR_SEARCH_ENGINE_ID_6"));

        pauseCount = AppUtils.getInt(context, "PAUSE_URLS", "PAUSE_URLS", 0);
        // Splits on runs of CR/LF; an empty preference gives one empty entry.
        urlBlacklist = AppUtils.getString(context, "BLACK_MX_SERVER", "BLACK_MX_SERVER", "").split("[\\r\\n]+");
        wifiLock = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF , "TAG");
        wifiLock.acquire();
        // Created only when absent, sized cacheLimit + 100, so setCacheLimit must come first.
        if (urlQueue == null) {
            urlQueue = new ConcurrentHashMap();
            urlQueue.put("common", Collections.synchronizedList(new ArrayList(cacheLimit + 100)));
        }
        if (processedUrls == null) {
            processedUrls = new ConcurrentHashMap();
            processedUrls.put("common", Collections.synchronizedList(new ArrayList(cacheLimit + 100)));
        }

        if (foundPhones == null) {
            // A plain set; extractPhones reads and adds to it only under cacheLock.
            foundPhones = new HashSet();
        }

        running = true;
        // Binds to this thread's looper, so posts from workers run on the UI thread.
        handler = new Handler();
        if (mainActivity != null) {
            // KEEPSCREENON defaults to true; onScanFinished clears the flag again.
            if (AppUtils.getBoolean(mainActivity, "KEEPSCREENON", "KEEPSCREENON", true))
                mainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else
                mainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
