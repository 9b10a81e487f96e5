/*
 * Holds the downloaded legal texts per language: one in-memory bundle per normalised code ("de" or
 * "en"), mirrored to one JSON file per language under the game directory. On startup, callers can
 * seed memory with loadFromDisk. A fetch hands the raw payload to installFromJson, which parses
 * it, swaps the bundle and writes the unchanged payload to disk. Readers call getDocument, which
 * falls back to the other language and then to built-in text, so the UI always has something to
 * show. A single atomic flag, shared by all languages, allows only one server fetch at a time, and
 * methods that change the map hold the instance lock.
 */
package com.fenravan.iv.client.legal;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.fenravan.iv.client.browser.WixGroupsApiService;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

import org.slf4j.Logger;

/**
 * Client-side cache for the server-served legal texts bundle. Singleton.
 *
 * <p>Keeps an in-memory map per language, backed by a JSON file per language
 * in the game directory, and refreshes from the server on demand.
 *
 * <p>Languages are cached independently.
 */
public final class LegalTextCache {

    private static final Logger LOG = LogUtils.getLogger();

    /**
     * Created eagerly, so every caller of get() shares the same bundles map and the same in-flight
     * flag.
     */
    private static final LegalTextCache INSTANCE = new LegalTextCache();
    /** 5-minute freshness window. */
    private static final long MAX_AGE_MILLIS = 5L * 60L * 1000L;
    /**
     * 24-hour clock-skew tolerance; a {@code fetchedAt} further than this from
     * the local clock is replaced by the local time.
     */
    private static final long MAX_CLOCK_SKEW_MILLIS = 24L * 60L * 60L * 1000L;

    /** Per-language in-memory bundle. */
    private final Map<String, LegalTextBundle> bundles = new LinkedHashMap<>();

    /** True while a fetch request is in flight so callers don't stack HTTP calls. */
    private final AtomicBoolean fetchInFlight = new AtomicBoolean(false);

    private LegalTextCache() {}

    public static LegalTextCache get() {
        return INSTANCE;
    }

    /**
     * Maps a Minecraft language code (e.g. "de_de", "EN_US") to a 2-letter
     * supported locale. Anything we don't recognise falls back to "en".
     */
    public static String normaliseLanguage(String langCode) {
        // Null maps to "en", like any other unrecognised code.
        if (langCode == null) return "en";
        String lc = langCode.toLowerCase(Locale.ROOT);
        // Only a "de" prefix matters: "de_de" and "DE_AT" give "de", while "en_us", "fr_fr" and ""
        // all give "en".
        return lc.startsWith("de") ? "de" : "en";
    }

    /** Convenience: derive the language code from the live Minecraft language manager. */
    public static String detectLanguage() {
        // Any exception from the language manager lookup is swallowed, and English is assumed.
        try {
            return normaliseLanguage(Minecraft.getInstance().getLanguageManager().getSelected());
        } catch (Exception e) {
            return "en";
        }
    }

    /**
     * Returns the cached document for the requested (language, docType)
     * pair, the other language's copy if only that one is cached, or a
     * built-in fallback if the cache has nothing yet. Never returns null.
     */
    public LegalDocument getDocument(String language, String docType) {
        // Normalising first means "de_de" and "de" share one cache entry.
        String lang = normaliseLanguage(language);
        LegalTextBundle bundle = bundles.get(lang);
        // A bundle can exist and still lack this type, because parseBundle drops documents with an
        // empty body, so the lookup must check both.
        if (bundle != null) {
            LegalDocument doc = bundle.get(docType);
            if (doc != null) return doc;
        }
        // If we have a copy in the other language, prefer it over nothing.
        String other = lang.equals("de") ? "en" : "de";
        LegalTextBundle otherBundle = bundles.get(other);
        if (otherBundle != null) {
            LegalDocument doc = otherBundle.get(docType);
            if (doc != null) return doc;
        }
        // Reached only when neither language has the document, so the result is never null.
        return buildMinimalFallback(lang, docType);
    }

    /**
     * Unlike getDocument, there is no cross-language fallback here: a language without a bundle
     * reports version 0.
     */
    public int getGlobalVersion(String language) {
        LegalTextBundle bundle = bundles.get(normaliseLanguage(language));
        return bundle == null ? 0 : bundle.globalVersion();
    }

    public boolean hasData(String language) {
        LegalTextBundle bundle = bundles.get(normaliseLanguage(language));
        // An installed bundle is never empty, because both load paths reject empty parses; the
        // isEmpty check still guards against that case.
        return bundle != null && !bundle.isEmpty();
    }

    public boolean isFresh(String language) {
        LegalTextBundle bundle = bundles.get(normaliseLanguage(language));
        if (bundle == null || bundle.isEmpty()) return false;
        long fetchedAt = bundle.fetchedAtMillis();
        // parseBundle replaces non-positive timestamps with the local time, so this mainly covers
        // EMPTY-like bundles.
        if (fetchedAt <= 0L) return false;
        // The window is 300,000 ms. A bundle fetched 200,000 ms ago is fresh; one fetched 400,000
        // ms ago is not. A future timestamp within the skew tolerance gives a negative age and
        // also counts as fresh.
        return (System.currentTimeMillis() - fetchedAt) < MAX_AGE_MILLIS;
    }

    /**
     * Reads a previously persisted bundle for the given language from
     * {@code <gameDir>/vrrw_legal/legal_texts_<lang>.json} into the
     * in-memory cache. No-op if the file does not exist or fails to parse.
     */
    public synchronized void loadFromDisk(String language) {
        String lang = normaliseLanguage(language);
        try {
            Path file = diskFileFor(lang);
            // A missing file is the normal first-run case, so it returns silently without logging.
            if (!Files.exists(file)) return;
            String json = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
            // The file holds the raw server payload, so it goes through the same parser as a live
            // fetch. Its stored fetchedAt is kept unless it lies more than 24 hours from now; in
            // that case it becomes the load time, and the bundle then counts as fresh for five
            // minutes.
            LegalTextBundle parsed = parseBundle(json, lang);
            // An empty parse leaves any existing in-memory bundle for this language in place.
            if (parsed != null && !parsed.isEmpty()) {
                bundles.put(lang, parsed);
                LOG.info("[LegalTextCache] Loaded {} docs for lang={} from disk (globalVersion={})",
                        parsed.documents().size(), lang, parsed.globalVersion());
            }
        } catch (IOException e) {
            LOG.warn("[LegalTextCache] Failed to read disk cache for lang={}: {}", lang, e.getMessage());
        } catch (Exception e) {
            // parseBundle absorbs malformed JSON itself, but a wrongly typed field, such as a
            // non-numeric version, can still throw from Gson accessors; that lands here.
            LOG.warn("[LegalTextCache] Failed to parse disk cache for lang={}: {}", lang, e.getMessage());
        }
    }

    private synchronized void saveToDisk(String language, String rawJson) {
        String lang = normaliseLanguage(language);
        try {
            // The directory is created on every save, so a deleted cache folder is simply
            // recreated.
            Path dir = diskFileFor(lang).getParent();
            if (dir != null) Files.createDirectories(dir);
            // The payload is written exactly as received; Files.write with default options creates
            // or truncates the file.
            Files.write(diskFileFor(lang), rawJson.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            LOG.warn("[LegalTextCache] Failed to persist disk cache for lang={}: {}", lang, e.getMessage());
        }
    }

    private static Path diskFileFor(String language) {
        // Depends on the live Minecraft instance, so both disk paths fail if it is not available.
        // The exception is caught and logged by the callers' catch blocks.
        Path gameDir = Minecraft.getInstance().gameDirectory.toPath();
        // For example, language "de" resolves to <gameDir>/vrrw_legal/legal_texts_de.json.
        return gameDir.resolve("vrrw_legal").resolve("legal_texts_" + language + ".json");
    }

    /**
     * Replaces the cache for the given language with the contents of a raw
     * server payload and persists it to disk. An empty or unparsable payload
     * keeps the old cache.
     */
    public synchronized void installFromJson(String language, String rawJson) {
        String lang = normaliseLanguage(language);
        try {
            // Parsing before touching state means a bad payload cannot wipe out a working cache.
            LegalTextBundle parsed = parseBundle(rawJson, lang);
            if (parsed == null || parsed.isEmpty()) {
                LOG.warn("[LegalTextCache] Server returned empty bundle for lang={}; keeping old cache", lang);
                return;
            }
            // The map key is the caller's normalised language, even if the payload's own
            // "language" field says otherwise.
            bundles.put(lang, parsed);
            // Memory is updated before the disk write, so a failed write, which saveToDisk only
            // logs, still leaves the new texts in use for this session. The re-entrant call is
            // allowed because this method already holds the same lock.
            saveToDisk(lang, rawJson);
            LOG.info("[LegalTextCache] Installed {} docs for lang={} (globalVersion={})",
                    parsed.documents().size(), lang, parsed.globalVersion());
        } catch (Exception e) {
            LOG.warn("[LegalTextCache] Failed to install bundle for lang={}: {}", lang, e.getMessage());
        }
    }

    /**
     * Fetches the bundle for the given language from the server and (if the
     * fetch returned data) replaces the in-memory cache. Calls {@code onDone}
     * on the Minecraft main thread regardless of success/failure.
     */
    public void fetchFromServer(String language, Runnable onDone) {
        // The flag is shared by all languages. While a "de" fetch is running, a request for "en"
        // does not start a fetch; it only schedules onDone.
        if (!fetchInFlight.compareAndSet(false, true)) {
            // A fetch is already running; just notify the caller.
            if (onDone != null) Minecraft.getInstance().execute(onDone);
            return;
        }
        String lang = normaliseLanguage(language);
        // A null or empty payload counts as a failed fetch, and the existing bundle stays.
        Consumer<String> handler = rawJson -> {
            try {
                if (rawJson != null && !rawJson.isEmpty()) {
                    installFromJson(lang, rawJson);
                }
            } finally {
                fetchInFlight.set(false);
                // Minecraft.execute queues the callback for the client's main thread, so onDone
                // can touch UI state whichever thread delivered the payload.
                if (onDone != null) Minecraft.getInstance().execute(onDone);
            }
        };
        try {
            // Completion is reported only through the handler, which clears the flag and runs
            // onDone.
            WixGroupsApiService.fetchLegalTexts(lang, handler);
        } catch (Throwable t) {
            // A failing dispatch must never crash the client.
            fetchInFlight.set(false);
            LOG.warn("[LegalTextCache] fetchFromServer dispatch failed: {}", t.getMessage());
            // Reset and notify mirror the handler's finally block, so callers get exactly one
            // onDone on this path too.
            if (onDone != null) Minecraft.getInstance().execute(onDone);
        }
    }

    /**
     * Convenience variant: drops the cached bundle for the given language
     * first, then triggers a fetch.
     */
    public void forceRefresh(String language, Runnable onDone) {
        String lang = normaliseLanguage(language);
        synchronized (this) {
            // The removal happens under the lock because installFromJson writes the same map. If a
            // fetch is already in flight, the bundle is still dropped but no new fetch starts, so
            // getDocument serves the other language or the fallback until a later fetch succeeds.
            bundles.remove(lang);
        }
        fetchFromServer(lang, onDone);
    }

    private static LegalTextBundle parseBundle(String json, String expectedLang) {
        // Blank or malformed input gives EMPTY rather than null, so callers only need the isEmpty
        // check.
        if (json == null || json.isBlank()) return LegalTextBundle.EMPTY;
        JsonObject root;
        try {
            JsonElement el = JsonParser.parseString(json);
            if (el == null || !el.isJsonObject()) return LegalTextBundle.EMPTY;
            root = el.getAsJsonObject();
        } catch (Exception e) {
            return LegalTextBundle.EMPTY;
        }
        // The payload's language is lowercased and then normalised, so an unexpected value such as
        // "fr" becomes "en".
        String language = root.has("language") && !root.get("language").isJsonNull()
                ? root.get("language").getAsString().toLowerCase(Locale.ROOT)
                : expectedLang;
        language = normaliseLanguage(language);

        // Sanitise fetchedAt against local clock skew: missing values or values
        // further than MAX_CLOCK_SKEW_MILLIS from the local clock are replaced
        // by the local time.
        long fetchedAt = parseFetchedAt(root);
        long localNow = System.currentTimeMillis();
        // With a 86,400,000 ms tolerance, a timestamp 2 hours off is kept, while one 30 hours off,
        // or one that is missing or unparsable (0), is replaced by the local time.
        if (fetchedAt <= 0 || Math.abs(localNow - fetchedAt) > MAX_CLOCK_SKEW_MILLIS) {
            fetchedAt = localNow;
        }

        // isJsonPrimitive accepts strings and booleans too. getAsInt then throws for non-numbers,
        // and the callers' catch blocks handle it.
        int globalVersion = root.has("globalVersion") && root.get("globalVersion").isJsonPrimitive()
                ? root.get("globalVersion").getAsInt()
                : 0;

        Map<String, LegalDocument> docs = new LinkedHashMap<>();
        if (root.has("documents") && root.get("documents").isJsonObject()) {
            JsonObject docsObj = root.getAsJsonObject("documents");
            // Only these four types are read, in this fixed order, which becomes the bundle's
            // iteration order; any other keys under "documents" are ignored.
            for (String type : new String[]{"privacy", "terms", "cookies", "impressum"}) {
                if (!docsObj.has(type)) continue;
                JsonElement docEl = docsObj.get(type);
                if (docEl == null || !docEl.isJsonObject()) continue;
                JsonObject d = docEl.getAsJsonObject();
                String title = d.has("title") && !d.get("title").isJsonNull()
                        ? d.get("title").getAsString() : "";
                String statusLabel = d.has("statusLabel") && !d.get("statusLabel").isJsonNull()
                        ? d.get("statusLabel").getAsString() : "";
                // A missing version defaults to 1, so the built-in offline notices (version 0) are
                // always below any server document.
                int version = d.has("version") && d.get("version").isJsonPrimitive()
                        ? d.get("version").getAsInt() : 1;
                String body = d.has("body") && !d.get("body").isJsonNull()
                        ? d.get("body").getAsString() : "";
                // A document without a body is dropped, so getDocument falls through to the other
                // language or the built-in fallback for that type.
                if (body.isEmpty()) continue;
                docs.put(type, new LegalDocument(type, title, statusLabel, version, body));
            }
        }
        return new LegalTextBundle(language, fetchedAt, globalVersion, docs);
    }

    private static long parseFetchedAt(JsonObject root) {
        if (!root.has("fetchedAt") || root.get("fetchedAt").isJsonNull()) return 0L;
        try {
            // A numeric fetchedAt is turned into its string form here; Instant.parse then rejects
            // it, and the method returns 0. Exception types not listed in the catch propagate to
            // the callers.
            String iso = root.get("fetchedAt").getAsString();
            // Instant.parse expects an ISO-8601 instant in UTC, and the value is converted to
            // epoch milliseconds.
            return Instant.parse(iso).toEpochMilli();
        } catch (DateTimeParseException | ClassCastException | IllegalStateException e) {
            return 0L;
        }
    }

    /**
     * Last-resort fallback rendered when no cached copy exists. The Impressum
     * is rendered from a built-in body; every other document type gets an
     * offline notice pointing to its online URL.
     */
    private static LegalDocument buildMinimalFallback(String lang, String docType) {
        boolean de = "de".equals(lang);
        // The type is lowercased only for matching. The non-Impressum result keeps the caller's
        // original spelling as its docType.
        String type = docType == null ? "" : docType.toLowerCase(Locale.ROOT);

        // Impressum is rendered as Markdown rather than a link so the data shows
        // up inside the panel.
        if ("impressum".equals(type)) {
            String title = de ? "Impressum" : "Imprint";
            String status = de ? "Stand: 11.04.2026" : "Status: 11 April 2026";
            String body = buildImpressumBody(de);
            // Version 1 here, versus 0 for the offline notices below.
            return new LegalDocument("impressum", title, status, 1, body);
        }

        // Every other doc-type: no local text, direct the user to the
        // online source.
        String title;
        String url;
        switch (type) {
            case "privacy" -> {
                title = de ? "Datenschutzerklärung" : "Privacy Policy";
                url = "https://www.sample-studio.example/privacypolicy";
            }
            case "terms" -> {
                title = de ? "Nutzungsbedingungen" : "Terms of Use";
                url = "https://www.sample-studio.example/agb";
            }
            case "cookies" -> {
                title = de ? "Cookie-Richtlinie" : "Cookie Policy";
                url = "https://www.sample-studio.example/cookies";
            }
            // Unknown or empty types get a generic title and link, so every input produces a
            // document.
            default -> {
                title = de ? "Rechtliche Informationen" : "Legal information";
                url = "https://www.sample-studio.example/";
            }
        }
        String status = de ? "Offline-Hinweis" : "Offline notice";
        String body;
        if (de) {
            // The link text and target are the same URL, so the plain address stays readable even
            // where the link cannot be followed.
            body = "## " + title + "\n\n"
                    + "**Du bist offline, und auf deinem Computer ist noch keine Kopie "
                    + "dieses Dokuments vorhanden.**\n\n"
                    + "Die vollständige, jeweils aktuelle Fassung findest du online unter\n\n"
                    + "[" + url + "](" + url + ")\n\n"
                    + "Sobald dein Mod wieder eine Internetverbindung hat, wird die aktuelle "
                    + "Fassung automatisch geladen und hier angezeigt.";
        } else {
            body = "## " + title + "\n\n"
                    + "**You are offline and your computer does not yet have a local copy "
                    + "of this document.**\n\n"
                    + "The complete, up-to-date version is always available at\n\n"
                    + "[" + url + "](" + url + ")\n\n"
                    + "As soon as your mod has an internet connection again, the current "
                    + "version will be downloaded automatically and shown here.";
        }
        // Version 0 marks this as a placeholder with no downloaded content.
        return new LegalDocument(docType == null ? "" : docType, title, status, 0, body);
    }

    private static String buildImpressumBody(boolean de) {
        if (de) {
            // Text-block rules strip the common indentation and keep a trailing newline. The
            // result is plain Markdown that needs no cache or network.
            return """
                   ## Angaben gemäß § 5 TMG
                   
                   Sample Studio
                   
                   Max Mustermann
                   
                   Musterstraße 1
                   
                   12345 Musterstadt
                   
                   Deutschland
                   
                   ## Kontakt
                   
                   E-Mail: [support@sample-studio.example](mailto:support@sample-studio.example)
                   
                   Website: [https://www.sample-studio.example](https://www.sample-studio.example)
                   
                   ## Umsatzsteuer-Identifikationsnummer
                   
                   Umsatzsteuer-Identifikationsnummer gemäß § 27 a Umsatzsteuergesetz:
                   
                   **DE000000000**
                   
                   ## Verantwortlich für den Inhalt nach § 18 Abs. 2 MStV
                   
                   Max Mustermann
                   
                   Musterstraße 1, 12345 Musterstadt
                   
                   ## Online-Streitbeilegung
                   
                   Die Europäische Kommission stellt eine Plattform zur Online-Streitbeilegung (OS) bereit:
                   
                   [https://ec.europa.eu/consumers/odr/](https://ec.europa.eu/consumers/odr/)
                   
                   Unsere E-Mail-Adresse findest du oben im Impressum.
                   
                   Wir sind nicht bereit oder verpflichtet, an Streitbeilegungsverfahren vor einer Verbraucherschlichtungsstelle teilzunehmen.
                   
                   ## Haftung für Inhalte
                   
                   Als Diensteanbieter sind wir gemäß § 7 Abs. 1 TMG für eigene Inhalte auf diesen Seiten nach den allgemeinen Gesetzen verantwortlich. Nach §§ 8 bis 10 TMG sind wir als Diensteanbieter jedoch nicht verpflichtet, übermittelte oder gespeicherte fremde Informationen zu überwachen oder nach Umständen zu forschen, die auf eine rechtswidrige Tätigkeit hinweisen.
                   
                   Verpflichtungen zur Entfernung oder Sperrung der Nutzung von Informationen nach den allgemeinen Gesetzen bleiben hiervon unberührt. Eine diesbezügliche Haftung ist jedoch erst ab dem Zeitpunkt der Kenntnis einer konkreten Rechtsverletzung möglich. Bei Bekanntwerden von entsprechenden Rechtsverletzungen werden wir diese Inhalte umgehend entfernen.
                   
                   ## Haftung für Links
                   
                   Unser Angebot enthält Links zu externen Websites Dritter, auf deren Inhalte wir keinen Einfluss haben. Deshalb können wir für diese fremden Inhalte auch keine Gewähr übernehmen. Für die Inhalte der verlinkten Seiten ist stets der jeweilige Anbieter oder Betreiber der Seiten verantwortlich.
                   
                   ## Urheberrecht
                   
                   Die durch die Seitenbetreiber erstellten Inhalte und Werke auf diesen Seiten unterliegen dem deutschen Urheberrecht. Die Vervielfältigung, Bearbeitung, Verbreitung und jede Art der Verwertung außerhalb der Grenzen des Urheberrechtes bedürfen der schriftlichen Zustimmung des jeweiligen Autors bzw. Erstellers.
                   """;
        }
        // English counterpart with the same section order as the German text above.
        return """
               ## Information pursuant to § 5 TMG
               
               Sample Studio
               
               Max Mustermann
               
               Musterstraße 1
               
               12345 Musterstadt
               
               Germany
               
               ## Contact
               
               E-mail: [support@sample-studio.example](mailto:support@sample-studio.example)
               
               Website: [https://www.sample-studio.example](https://www.sample-studio.example)
               
               ## VAT ID
               
               VAT identification number pursuant to § 27 a of the German VAT Act:
               
               **DE000000000**
               
               ## Responsible for content according to § 18 para. 2 MStV
               
               Max Mustermann
               
               Musterstraße 1, 12345 Musterstadt, Germany
               
               ## EU online dispute resolution
               
               The European Commission provides a platform for online dispute resolution (ODR):
               
               [https://ec.europa.eu/consumers/odr/](https://ec.europa.eu/consumers/odr/)
               
               You can find our e-mail address in the imprint above.
               
               We are neither willing nor obliged to participate in dispute settlement proceedings before a consumer arbitration board.
               
               ## Liability for contents
               
               As a service provider we are responsible for our own content on these pages in accordance with § 7 para. 1 TMG. According to §§ 8 to 10 TMG, however, we are not obliged as a service provider to monitor transmitted or stored third-party information or to investigate circumstances that indicate illegal activity.
               
               Obligations to remove or block the use of information under general law remain unaffected. However, liability in this respect is only possible from the point in time at which knowledge of a specific infringement of the law is obtained. If we become aware of any such infringements, we will remove the content in question immediately.
               
               ## Liability for links
               
               Our offer contains links to external websites of third parties, the contents of which we have no influence over. Therefore, we cannot assume any liability for these external contents. The respective provider or operator of the pages is always responsible for the contents of the linked pages.
               
               ## Copyright
               
               The contents and works on these pages created by the site operators are subject to German copyright law. Duplication, processing, distribution and any kind of exploitation outside the limits of copyright require the written consent of the respective author or creator.
               """;
    }
}
