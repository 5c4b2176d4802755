/*
 * Reads a whole text resource as UTF-8, splits it into lines and keeps key=value pairs only from
 * the section whose bracketed header equals the model. Values are unescaped as they are stored.
 * The getters then look up fixed keys in that table. A resource that cannot be read still leaves
 * whatever text was read before the failure, which may be nothing, and prints a message.
 */
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * Game settings from a UTF-8 text resource: key=value lines under a [model] header per handset.
 * Only the section named by the model is kept. In a value, \n stands for a line break.
 */
public final class AppConfig {
    /**
     * Maps keys to unescaped values; when a key repeats within the section, the later line
     * replaces the earlier one.
     */
    private Hashtable values = new Hashtable();

    public AppConfig(String resource, String model) {
        StringBuffer sb = new StringBuffer();
        try {
            // The resource name resolves through the String class, so a name starting with "/" is
            // looked up from the classpath root.
            InputStreamReader isr = new InputStreamReader("".getClass()
                    .getResourceAsStream(resource), "UTF-8");
            int ch;
            while ((ch = isr.read()) != -1) {
                sb.append((char) ch);
            }
            isr.close();
        } catch (Exception e) {
            System.out.println("Config Err:" + resource);
        }

        String text = sb.toString();
        // Stays null until the first header, so key lines above any header are dropped, since
        // model.equals(null) is false.
        String section = null;
        int start = 0;
        while (start < text.length()) {
            // A line that ends in CRLF keeps its '\r' until trim removes it. The last line may
            // have no newline and then runs to the end of the text.
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end).trim();
            start = end + 1;

            // eq > 0 needs a non-empty key, so "=x" and lines without '=' are skipped; "price = 5"
            // gives key "price" and value "5".
            int eq = line.indexOf('=');
            // The header test comes first, so "[a=b]" is a header. The name inside the brackets is
            // not trimmed.
            if (line.startsWith("[") && line.endsWith("]")) {
                section = line.substring(1, line.length() - 1);
            } else if (eq > 0 && model.equals(section)) {
                // model must be non-null once a key line is reached.
                values.put(line.substring(0, eq).trim(), unescape(line.substring(eq + 1).trim()));
            }
        }
    }

    /**
     * A backslash followed by 'n' becomes one newline, so the four characters a, \, n, b become a,
     * newline, b; any other backslash, including a trailing one, is kept.
     */
    private static String unescape(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length() && s.charAt(i + 1) == 'n') {
                sb.append('\n');
                i++;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private String get(String key) {
        return (String) values.get(key);
    }

    private int getInt(String key) {
        // A missing key or non-numeric value throws NumberFormatException.
        return Integer.parseInt(get(key));
    }

    private boolean getBoolean(String key) {
        // Only the exact lower-case "true" counts; a missing key gives false.
        return "true".equals(get(key));
    }

    public int getPriceBase() {
        return getInt("priceBase");
    }

    public int getPriceTotal() {
        return getInt("priceTotal");
    }

    /**
     * 0 skips both logo screens, 1 skips the first, any other value shows both.
     */
    public int getChannelType() {
        return getInt("channelType");
    }

    public boolean isFreeTrial() {
        return getBoolean("freeTrial");
    }

    public boolean isFullVersion() {
        return getBoolean("fullVersion");
    }

    public boolean isRetryEnabled() {
        return getBoolean("retryEnabled");
    }

    public String getSmsText() {
        return get("smsText");
    }

    public String getSmsAddress() {
        return get("smsAddress");
    }

    /**
     * 0 the activation prompt, 1 the lost prompt.
     */
    public String getPrompt(int index) {
        // The index is appended to the key name, e.g. 0 reads "prompt0".
        return get("prompt" + index);
    }

    public String getMoreGamesUrl() {
        return get("moreGamesUrl");
    }

    public String getHelpText() {
        return get("helpText");
    }

    public String getAboutText() {
        return get("aboutText");
    }
}
