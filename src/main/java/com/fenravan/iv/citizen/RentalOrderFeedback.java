/*
 * Picks a fixed player-facing reply template by language and message key, and separately decides
 * whether a raw chat line is one of a closed list of status questions. For replies, text reduces
 * the language tag through languageCode, chooses one of five nested switches (German, Spanish,
 * French, Croatian, and English for everything else), and returns the template unformatted, so any
 * placeholder is filled by the caller. For questions, isStatusQuestion rejects risky input, folds
 * case and accents, turns punctuation into spaces and looks the result up in STATUS_QUESTIONS. All
 * state is static and immutable, so the methods need no instance and no call order.
 */
package com.fenravan.iv.citizen;

import java.text.Normalizer;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Localized player-facing order replies.
 */
public final class RentalOrderFeedback {
    /**
     * Upper bound on the raw message length in UTF-16 chars, checked before any stripping, so a
     * short phrase padded past 512 chars is still rejected; returning early also caps the regex
     * and normalization work on long input.
     */
    private static final int MAX_STATUS_LENGTH = 512;

    /**
     * Message identifiers shared by every language. Each language branch in text is a switch
     * expression over this enum with no default, so the compiler demands a case for every constant
     * there; adding a constant means adding a template to all five branches or the class will not
     * compile.
     */
    public enum Key {
        DROP_QUEUED, REPLACE_QUEUED, PAUSE_QUEUED, RESUME_QUEUED, PAUSED, RESUMED, NO_PAUSED,
        ALREADY_ACTIVE, BACKLOG_FULL, NO_ACTIVE, DROP_FINISHED, DROP_EMPTY, SAVED_ORDER,
        OTHER_SAVED_ORDER, ACTIVE_ORDER, PENDING_CHANGE, NONE, SUGGEST_COMMAND, AMOUNT_LIMIT,
        CHAT_NO_ACTION, RESCUE_BLOCKS, RESOURCE_ALREADY_AVAILABLE, LAST_RESOURCE_RESULT,
        RESOURCE_CURRENT_STOCK, RESOURCE_DELIVERED_ALL, STORAGE_BUILD, STORAGE_READY,
        STORAGE_WAIT, HOSTILE_HUNT_PREPARING, TOWNHALL_RECOVERY_OFFER,
        TOWNHALL_RECOVERY_DECLINED, TOWNHALL_RECOVERY_UNAVAILABLE,
        TOWNHALL_RECOVERY_APPROACH, TOWNHALL_RECOVERY_RESUMED
    }

    /**
     * Characters that disqualify a message if found anywhere in it, not only at the ends: control
     * characters (tab and newline included), Unicode format characters such as zero-width marks,
     * and punctuation such as semicolon, colon, backtick, braces, brackets, angle brackets,
     * straight and typographic double quotes, slashes, pipe, ampersand and equals. Question marks,
     * commas, hyphens and apostrophes are not listed, so "Status?" passes this check.
     */
    private static final Pattern UNSAFE_STATUS =
        Pattern.compile("[\\p{Cntrl}\\p{Cf};:`{}\\[\\]<>\"“”„«»/\\\\|&=]");
    /**
     * Runs of combining marks; once NFD has split "é" into "e" plus an acute accent, removing
     * these leaves the bare "e".
     */
    private static final Pattern MARKS = Pattern.compile("\\p{M}+");
    /**
     * Any run of characters outside lowercase ASCII letters and digits; each run becomes one
     * space, so punctuation, apostrophes, hyphens and leftover non-ASCII letters all act as word
     * separators. It is applied after lowercasing, so uppercase letters never reach it.
     */
    private static final Pattern WORDS = Pattern.compile("[^a-z0-9]+");

    /**
     * Canonical forms of the accepted questions. An entry can only match if it consists of
     * lowercase a–z, digits and single spaces with no space at either end, because that is all the
     * canonicalization produces; an accented or punctuated entry could never match. Apostrophes
     * show up as spaces, as in "what s your task" for "what's your task". Set.of throws at class
     * initialization on a duplicate element, so adding a phrase that is already present stops the
     * class from loading.
     */
    private static final Set<String> STATUS_QUESTIONS = Set.of(
        "status", "status bitte", "bitte status", "auftragsstatus", "arbeitsstatus",
        "woran arbeitest du", "woran arbeitest du gerade", "woran hast du gearbeitet",
        "was machst du gerade", "was ist dein auftrag", "was ist dein aktueller auftrag",
        "was war dein auftrag", "welchen auftrag hast du", "welchen auftrag hattest du",
        "hast du einen auftrag", "welcher auftrag ist pausiert", "was hast du dir gemerkt",
        "welchen auftrag hast du gespeichert", "welcher auftrag ist gespeichert",
        "please status", "status please", "task status", "order status", "work status",
        "what are you working on", "what are you doing", "what are you doing now",
        "what were you working on", "what is your task", "what is your current task",
        "what was your task", "what is your order", "what was your order", "what s your task",
        "what s your current task", "do you have a task", "which task is paused",
        "what task did you save", "which order is saved", "estado",
        "estado de la tarea", "estado del trabajo", "estado del encargo",
        "en que estas trabajando", "en que trabajas", "en que estabas trabajando",
        "que estas haciendo", "cual es tu tarea", "cual era tu tarea",
        "cual es tu encargo", "cual era tu encargo", "tienes una tarea",
        "que tarea esta pausada", "que tarea has guardado", "statut",
        "etat du travail", "etat de la tache", "statut de la commande",
        "sur quoi travailles tu", "sur quoi travaillais tu", "que fais tu",
        "qu est ce que tu fais", "quelle est ta tache", "quelle etait ta tache",
        "quel est ton travail", "quel etait ton travail", "as tu une tache",
        "quelle tache est en pause", "quelle tache as tu gardee",
        "stanje", "stanje zadatka", "stanje posla", "status zadatka",
        "na cemu radis", "na cemu si radio", "na cemu si radila",
        "sto radis", "sto trenutno radis", "koji je tvoj zadatak",
        "koji ti je zadatak", "koji je bio tvoj zadatak",
        "imas li zadatak", "koji je zadatak pauziran",
        "koji si zadatak spremio", "koji si zadatak spremila");

    /**
     * Never instantiated; every member is static.
     */
    private RentalOrderFeedback() {
    }

    /**
     * Returns the raw template for key in the resolved language. PAUSED, RESUMED, DROP_FINISHED,
     * SAVED_ORDER, OTHER_SAVED_ORDER, ACTIVE_ORDER, PENDING_CHANGE, SUGGEST_COMMAND, the four
     * RESOURCE_ keys, STORAGE_READY and the town hall offer, approach and resumed keys hold
     * exactly one %s in each language, and the other templates contain no % at all. A null or
     * unknown language yields English, while a null key throws. Example: text("fr-CA",
     * Key.RESUMED) resolves to "fr" and returns "Je reprends cette tâche : %s.".
     */
    public static String text(String language, Key key) {
        // Runs before languageCode, so a missing key fails with the message "key" whatever the
        // language; without it the enum switch would throw a NullPointerException with no such
        // message.
        Objects.requireNonNull(key, "key");
        // Only the codes de, es, fr and hr have their own branch; "en" and every other code, such
        // as "pt" from "pt_BR", fall through to the English default.
        return switch (languageCode(language)) {
            case "de" -> switch (key) {
                // The resume phrase quoted here, 'arbeite weiter', recurs in PAUSE_QUEUED, PAUSED,
                // BACKLOG_FULL and SAVED_ORDER, as the matching phrase does in each other
                // language, so rewording it means updating all of those keys to keep the replies
                // consistent.
                case DROP_QUEUED -> "Ich steige zuerst sicher aus und lege dann mein gesamtes "
                    + "Inventar einschließlich der Werkzeuge vor dir ab. Den Auftrag behalte ich "
                    + "zum Fortsetzen mit 'arbeite weiter'. Bleib bitte auf erreichbarem, festem "
                    + "Boden in meiner Nähe.";
                case REPLACE_QUEUED -> "Ich wechsle den Auftrag, sobald ich sicher ausgestiegen "
                    + "bin. Den bisherigen Auftrag speichere ich für später; bereits gesammelte "
                    + "Gegenstände behalte ich.";
                case PAUSE_QUEUED -> "Ich merke mir den Auftrag und pausiere ihn, sobald ich sicher "
                    + "ausgestiegen bin. Danach kannst du mir einen anderen geben oder 'arbeite "
                    + "weiter' sagen.";
                case RESUME_QUEUED -> "Ich setze den gespeicherten Auftrag fort, sobald ich sicher "
                    + "ausgestiegen bin. Einen noch laufenden Auftrag speichere ich dafür.";
                // The template supplies the punctuation after %s, so a substituted value that ends
                // in its own period would print two.
                case PAUSED -> "Auftrag pausiert und gespeichert: %s. Gib mir einen anderen Auftrag "
                    + "oder sage 'arbeite weiter'.";
                case RESUMED -> "Ich setze diesen Auftrag fort: %s.";
                case NO_PAUSED -> "Ich habe keinen fortsetzbaren Auftrag gespeichert. Gib mir einen "
                    + "neuen Auftrag.";
                // In every language ALREADY_ACTIVE ends with a colon and carries no status of its
                // own; it reads as a lead-in to text placed after it.
                case ALREADY_ACTIVE -> "Mein Auftrag läuft bereits weiter. Hier ist der aktuelle "
                    + "Stand:";
                // The count of four is literal text in each language and is not computed from any
                // value in this class.
                case BACKLOG_FULL -> "Ich habe bereits vier Aufträge für später gespeichert. Ich "
                    + "überschreibe keinen davon und behalte den aktuellen Auftrag. Setze zuerst "
                    + "einen gespeicherten Auftrag mit 'arbeite weiter' fort.";
                case NO_ACTIVE -> "Ich habe gerade keinen laufenden Sammel- oder Crafting-Auftrag "
                    + "zum Pausieren.";
                // DROP_FINISHED and DROP_EMPTY are the two outcomes of a drop; only DROP_FINISHED
                // takes a value, placed where an item count reads naturally.
                case DROP_FINISHED -> "Abgelegt: %s Gegenstände. Mein Inventar ist leer; ich "
                    + "sammle diese Gegenstände nicht wieder ein.";
                case DROP_EMPTY -> "Mein Inventar ist bereits leer; ich habe nichts abgeworfen.";
                case SAVED_ORDER -> "Für später gespeicherter Auftrag: %s. Mit 'arbeite weiter' setzt "
                    + "du ihn fort.";
                case OTHER_SAVED_ORDER -> "Zusätzlich für später gespeichert: %s.";
                case ACTIVE_ORDER -> "Aktueller Auftrag: %s.";
                case PENDING_CHANGE -> "Vorgemerkte Änderung: %s.";
                case NONE -> "Kein Auftrag.";
                // After substitution the suggestion sits inside single quotes. isStatusQuestion
                // rejects a message that starts or ends with a straight apostrophe, so a player
                // who echoes a suggested 'status' with the quotes is not classified as a status
                // question.
                case SUGGEST_COMMAND -> "Meintest du: '%s'? Ich habe nichts ausgeführt. Sende den "
                    + "vorgeschlagenen Befehl erneut, wenn er stimmt.";
                // The ranges 1–64 and 16 use an en dash and are literal text, written the same way
                // in all five languages.
                case AMOUNT_LIMIT -> "Pro Auftrag sind 1–64 Gegenstände möglich, bei nicht "
                    + "stapelbaren Tierprodukten wie Milcheimern höchstens 16. Teile größere "
                    + "Mengen auf mehrere Aufträge auf.";
                // Each language's CHAT_NO_ACTION names its status word: 'Status', 'estado',
                // 'statut', 'status' and 'status'. After folding, each of these is an entry of
                // STATUS_QUESTIONS, so the advice matches what isStatusQuestion accepts; rewording
                // either side should keep the two in step.
                case CHAT_NO_ACTION -> "Durch dieses Gespräch wurde kein neuer Auftrag gestartet oder "
                    + "geändert. Gib mir dafür einen direkten Befehl, z. B. 'sammle 20 Leder'. "
                    + "Läuft schon ein anderer Auftrag, sage 'sammle jetzt 20 Leder'. Mit "
                    + "'Status' erfährst du den tatsächlichen Stand.";
                    case RESCUE_BLOCKS -> "Der Leiterweg ist blockiert. Ich baue mir mit vorhandenen "
                        + "Blöcken einen sicheren Ausstieg und behalte deinen Auftrag im Blick.";
                    // RESOURCE_ALREADY_AVAILABLE, LAST_RESOURCE_RESULT, RESOURCE_CURRENT_STOCK and
                    // RESOURCE_DELIVERED_ALL each take one value whose position in the sentence
                    // differs by language, so the caller supplies only the value and never builds
                    // the sentence around it.
                    case RESOURCE_ALREADY_AVAILABLE -> "Ich habe die gewünschten %s bereits im "
                        + "Inventar. Es wurde kein neuer Sammelauftrag gestartet. Du kannst den "
                        + "Bestand herausnehmen oder abwerfen lassen. Für Nachschub nimm ihn zuerst "
                        + "heraus oder nenne eine höhere Gesamtmenge.";
                    case LAST_RESOURCE_RESULT -> "Zuletzt erfüllte Materialanfrage: %s. Das ist ein "
                        + "früheres Ergebnis, kein laufender Auftrag.";
                    case RESOURCE_CURRENT_STOCK -> "Davon befinden sich jetzt %s in meinem Inventar.";
                    case RESOURCE_DELIVERED_ALL -> "Fertig: Die vollständige Auftragsmenge von %s habe "
                        + "ich für dich abgelegt.";
                    // STORAGE_BUILD and STORAGE_WAIT take no value, while STORAGE_READY takes one
                    // where the depot's location reads.
                    case STORAGE_BUILD -> "Mein Inventar wird knapp. Ich baue ein kleines "
                        + "gemeinsames Lager in der Nähe und setze danach deinen Auftrag fort. "
                        + "Deine anderen Bürger können es ebenfalls nutzen.";
                    case STORAGE_READY -> "Das gemeinsame Lager bei %s ist bereit. Ich lagere dort "
                        + "Überschüsse ein und behalte Werkzeuge sowie benötigte Zutaten für meinen "
                        + "Auftrag.";
                    case STORAGE_WAIT -> "Mein Inventar ist voll und ich konnte noch keinen "
                        + "nutzbaren Lagerplatz erreichen oder bauen. Du kannst eine erreichbare "
                        + "Truhe bereitstellen oder überschüssige Materialien herausnehmen. Den "
                        + "Auftrag behalte ich.";
                    // HOSTILE_HUNT_PREPARING takes no value; the equipment list and the minimum of
                    // 16 arrows are fixed text.
                    case HOSTILE_HUNT_PREPARING -> "Bevor ich feindliche Monster jage, beschaffe ich "
                        + "die nötigen Materialien und fertige eine vollständige Eisenrüstung, ein "
                        + "Eisenschwert, einen Bogen und mindestens 16 Pfeile an. Für die erste "
                        + "Bogensehne nutze ich, wenn nötig, echte Spinnweben. Erst wenn die "
                        + "haltbare Ausrüstung vollständig angelegt ist, beginne ich die Jagd.";
                    // The yes/no words asked for here, 'ja' and 'nein' and their counterparts in
                    // the other branches, are not in STATUS_QUESTIONS and are not interpreted
                    // anywhere in this class.
                    case TOWNHALL_RECOVERY_OFFER -> "Die Person, die zuvor daran gebaut hat, ist "
                        + "gestorben. Dein unfertiges Rathaus steht bei %s. Soll ich diesen Bau "
                        + "fortsetzen, statt ein neues Rathaus anzufangen? Antworte mit 'ja' oder "
                        + "'nein'.";
                    case TOWNHALL_RECOVERY_DECLINED -> "Ich übernehme den Bau nicht. Deine Baustelle "
                        + "bleibt gespeichert.";
                    case TOWNHALL_RECOVERY_UNAVAILABLE -> "Ich kann diesen Bauauftrag gerade nicht "
                        + "übernehmen, etwa weil er bereits vergeben ist oder ich noch eine andere "
                        + "Arbeit habe. Ich habe nichts geändert.";
                    case TOWNHALL_RECOVERY_APPROACH -> "Die Baustelle bei %s ist noch nicht "
                        + "erreichbar, nicht geladen oder durch fremde Rechte geschützt. Komm mit "
                        + "mir näher an die Baustelle, prüfe den Zugang und bestätige dann erneut.";
                    case TOWNHALL_RECOVERY_RESUMED -> "Ich übernehme dein unfertiges Rathaus bei %s. "
                        + "Ich erhalte die vorhandenen Bauabschnitte und beschaffe die fehlenden "
                        + "Materialien.";
            };
            // Spanish templates; 'reanuda el trabajo' plays the role 'arbeite weiter' has in
            // German and appears in the same keys.
            case "es" -> switch (key) {
                case DROP_QUEUED -> "Primero saldré a un lugar seguro y dejaré ante ti todo mi "
                    + "inventario, incluidas las herramientas. Guardaré el encargo para continuarlo "
                    + "con 'reanuda el trabajo'. Quédate cerca, en terreno firme y accesible.";
                case REPLACE_QUEUED -> "Cambiaré de encargo cuando haya salido a un lugar seguro. "
                    + "Guardaré el anterior para después y conservaré los objetos ya recogidos.";
                case PAUSE_QUEUED -> "Guardaré y pausaré el encargo cuando haya salido a un lugar "
                    + "seguro. Después puedes darme otro o decir 'reanuda el trabajo'.";
                case RESUME_QUEUED -> "Continuaré el encargo guardado cuando haya salido a un lugar "
                    + "seguro. Guardaré para después cualquier encargo que siga en curso.";
                case PAUSED -> "Encargo pausado y guardado: %s. Dame otro encargo o di 'reanuda el "
                    + "trabajo'.";
                case RESUMED -> "Continúo este encargo: %s.";
                case NO_PAUSED -> "No tengo ningún encargo guardado que pueda continuar. Dame uno "
                    + "nuevo.";
                case ALREADY_ACTIVE -> "Ya sigo trabajando en mi encargo. Este es el estado actual:";
                case BACKLOG_FULL -> "Ya tengo cuatro encargos guardados para después. No "
                    + "sobrescribiré ninguno y mantendré el actual. Continúa primero uno guardado "
                    + "con 'reanuda el trabajo'.";
                case NO_ACTIVE -> "No tengo ningún encargo de recolección o fabricación en curso "
                    + "que pueda pausar.";
                case DROP_FINISHED -> "Objetos dejados: %s. Mi inventario está vacío; no volveré a "
                    + "recoger esos objetos.";
                case DROP_EMPTY -> "Mi inventario ya está vacío; no he dejado ningún objeto.";
                case SAVED_ORDER -> "Encargo guardado para después: %s. Puedes continuarlo con "
                    + "'reanuda el trabajo'.";
                case OTHER_SAVED_ORDER -> "Otro encargo guardado para después: %s.";
                case ACTIVE_ORDER -> "Encargo actual: %s.";
                case PENDING_CHANGE -> "Cambio pendiente: %s.";
                case NONE -> "Ningún encargo.";
                case SUGGEST_COMMAND -> "¿Querías decir: '%s'? No he ejecutado nada. Vuelve a "
                    + "enviar el comando sugerido si es correcto.";
                case AMOUNT_LIMIT -> "Cada encargo admite 1–64 objetos, pero como máximo 16 "
                    + "productos animales no apilables, como cubos de leche. Divide las cantidades "
                    + "mayores en varios encargos.";
                // 'estado' canonicalizes to itself and is a STATUS_QUESTIONS entry, as are longer
                // forms such as "estado de la tarea".
                case CHAT_NO_ACTION -> "Esta conversación no ha iniciado ni modificado ningún "
                    + "encargo. Usa una orden directa, como 'recoge 20 unidades de cuero', o "
                    + "'recoge ahora 20 unidades de cuero' para cambiar de encargo. Escribe "
                    + "'estado' para consultar el estado real.";
                    case RESCUE_BLOCKS -> "La ruta de escaleras está bloqueada. Estoy construyendo una "
                        + "salida segura con los bloques que tengo, sin olvidar tu encargo.";
                    case RESOURCE_ALREADY_AVAILABLE -> "Ya tengo los %s solicitados en mi inventario. "
                        + "No he iniciado una nueva recolección. Puedes retirarlos o pedirme que los "
                        + "suelte. Para conseguir más, retíralos primero o pide una cantidad total "
                        + "mayor.";
                    case LAST_RESOURCE_RESULT -> "Última solicitud de materiales satisfecha: %s. Es "
                        + "un resultado anterior, no un encargo activo.";
                    case RESOURCE_CURRENT_STOCK -> "Ahora tengo %s de ese material en mi inventario.";
                    case RESOURCE_DELIVERED_ALL -> "Encargo terminado: he dejado para ti la cantidad "
                        + "completa solicitada, %s.";
                    case STORAGE_BUILD -> "Me queda poco espacio. Voy a construir un pequeño "
                        + "almacén compartido cerca y después continuaré tu encargo. Tus otros "
                        + "ciudadanos también podrán usarlo.";
                    case STORAGE_READY -> "El almacén compartido en %s está listo. Guardaré allí el "
                        + "excedente y conservaré las herramientas y los ingredientes necesarios "
                        + "para mi encargo.";
                    case STORAGE_WAIT -> "Mi inventario está lleno y aún no he podido llegar a un "
                        + "almacén utilizable ni construirlo. Puedes colocar un cofre accesible o "
                        + "retirar materiales sobrantes. Conservaré el encargo.";
                    case HOSTILE_HUNT_PREPARING -> "Antes de cazar monstruos hostiles, conseguiré "
                        + "los materiales y fabricaré una armadura de hierro completa, una espada "
                        + "de hierro, un arco y al menos 16 flechas. Si hace falta, obtendré la "
                        + "primera cuerda de telarañas reales. Solo empezaré la caza cuando lleve "
                        + "puesto todo el equipo resistente.";
                    case TOWNHALL_RECOVERY_OFFER -> "La persona que trabajaba antes en la obra "
                        + "murió. Tu ayuntamiento sin terminar está en %s. ¿Quieres que continúe "
                        + "esta obra en lugar de empezar un ayuntamiento nuevo? Responde 'sí' o "
                        + "'no'.";
                    case TOWNHALL_RECOVERY_DECLINED -> "No me haré cargo de la obra. Tu obra seguirá "
                        + "guardada.";
                    case TOWNHALL_RECOVERY_UNAVAILABLE -> "No puedo hacerme cargo de esta obra ahora, "
                        + "por ejemplo porque ya está asignada o aún tengo otro encargo. No he "
                        + "cambiado nada.";
                    case TOWNHALL_RECOVERY_APPROACH -> "La obra en %s aún no es accesible, no está "
                        + "cargada o está protegida por otro propietario. Acércate conmigo, "
                        + "comprueba el acceso y vuelve a confirmar.";
                    case TOWNHALL_RECOVERY_RESUMED -> "Me haré cargo de tu ayuntamiento sin terminar "
                        + "en %s. Conservaré las partes ya construidas y conseguiré los materiales "
                        + "que faltan.";
            };
            // French templates follow French typography: a space comes before each colon and
            // question mark, including the colon before %s in PAUSED, RESUMED and SAVED_ORDER.
            case "fr" -> switch (key) {
                case DROP_QUEUED -> "Je vais d'abord sortir en sécurité, puis déposer devant toi "
                    + "tout mon inventaire, outils compris. Je garderai la tâche pour la reprendre "
                    + "avec 'reprends le travail'. Reste à proximité sur un sol ferme et accessible.";
                case REPLACE_QUEUED -> "Je changerai de tâche une fois sorti en sécurité. Je "
                    + "garderai la précédente pour plus tard ainsi que les objets déjà récoltés.";
                case PAUSE_QUEUED -> "Je garderai la tâche et la mettrai en pause une fois sorti en "
                    + "sécurité. Tu pourras ensuite m'en donner une autre ou dire 'reprends le "
                    + "travail'.";
                case RESUME_QUEUED -> "Je reprendrai la tâche sauvegardée une fois sorti en sécurité. "
                    + "Je garderai pour plus tard toute tâche encore en cours.";
                case PAUSED -> "Tâche mise en pause et sauvegardée : %s. Donne-moi une autre tâche "
                    + "ou dis 'reprends le travail'.";
                case RESUMED -> "Je reprends cette tâche : %s.";
                case NO_PAUSED -> "Je n'ai aucune tâche sauvegardée à reprendre. Donne-m'en une "
                    + "nouvelle.";
                case ALREADY_ACTIVE -> "Je poursuis déjà ma tâche. Voici son état actuel :";
                case BACKLOG_FULL -> "J'ai déjà quatre tâches sauvegardées pour plus tard. Je n'en "
                    + "écraserai aucune et je garde la tâche actuelle. Reprends d'abord une tâche "
                    + "sauvegardée avec 'reprends le travail'.";
                case NO_ACTIVE -> "Je n'ai aucune tâche de récolte ou de fabrication en cours à "
                    + "mettre en pause.";
                case DROP_FINISHED -> "Objets déposés : %s. Mon inventaire est vide ; je ne ramasserai "
                    + "pas ces objets à nouveau.";
                case DROP_EMPTY -> "Mon inventaire est déjà vide ; je n'ai déposé aucun objet.";
                case SAVED_ORDER -> "Tâche sauvegardée pour plus tard : %s. Tu peux la reprendre avec "
                    + "'reprends le travail'.";
                case OTHER_SAVED_ORDER -> "Autre tâche sauvegardée pour plus tard : %s.";
                case ACTIVE_ORDER -> "Tâche actuelle : %s.";
                case PENDING_CHANGE -> "Changement en attente : %s.";
                case NONE -> "Aucune tâche.";
                case SUGGEST_COMMAND -> "Voulais-tu dire : '%s' ? Je n'ai rien exécuté. Renvoie la "
                    + "commande proposée si elle est correcte.";
                case AMOUNT_LIMIT -> "Chaque tâche peut porter sur 1–64 objets, mais au maximum 16 "
                    + "produits animaux non empilables, comme les seaux de lait. Répartis les "
                    + "quantités supérieures entre plusieurs tâches.";
                // 'statut' is a STATUS_QUESTIONS entry; an accented question such as "État du
                // travail" also matches once NFD and MARKS have removed the acute.
                case CHAT_NO_ACTION -> "Cette conversation n'a lancé ni modifié de tâche. Utilise un "
                    + "ordre direct, comme 'ramasse 20 unités de cuir', ou 'ramasse maintenant "
                    + "20 unités de cuir' pour changer de tâche. Écris 'statut' pour connaître "
                    + "l'état réel.";
                    case RESCUE_BLOCKS -> "Le passage par les échelles est bloqué. Je construis une "
                        + "sortie sûre avec les blocs que j'ai, sans oublier ta demande.";
                    case RESOURCE_ALREADY_AVAILABLE -> "J'ai déjà les %s demandés dans mon "
                        + "inventaire. Je n'ai lancé aucune nouvelle récolte. Tu peux les prendre ou "
                        + "me demander de les déposer. Pour en obtenir plus, prends-les d'abord ou "
                        + "demande un total plus élevé.";
                    case LAST_RESOURCE_RESULT -> "Dernière demande de matériaux satisfaite : %s. "
                        + "C'est un résultat passé, pas une tâche en cours.";
                    case RESOURCE_CURRENT_STOCK -> "Mon inventaire contient actuellement %s de ce "
                        + "matériau.";
                    case RESOURCE_DELIVERED_ALL -> "Tâche terminée : j'ai déposé pour toi toute la "
                        + "quantité demandée, soit %s.";
                    case STORAGE_BUILD -> "Je manque de place. Je vais construire un petit dépôt "
                        + "partagé à proximité, puis reprendre ta tâche. Tes autres citoyens "
                        + "pourront aussi l'utiliser.";
                    case STORAGE_READY -> "Le dépôt partagé en %s est prêt. J'y rangerai le surplus "
                        + "et garderai les outils et les ingrédients nécessaires à ma tâche.";
                    case STORAGE_WAIT -> "Mon inventaire est plein et je n'ai pas encore pu atteindre "
                        + "ou construire un dépôt utilisable. Tu peux placer un coffre accessible "
                        + "ou retirer les matériaux en surplus. Je garde la tâche en mémoire.";
                    case HOSTILE_HUNT_PREPARING -> "Avant de chasser des monstres hostiles, je vais me "
                        + "procurer les matériaux et fabriquer une armure de fer complète, une "
                        + "épée en fer, un arc et au moins 16 flèches. Si nécessaire, je prendrai "
                        + "la première ficelle sur de vraies toiles d'araignée. Je ne commencerai "
                        + "la chasse qu'une fois tout cet équipement durable en place.";
                    case TOWNHALL_RECOVERY_OFFER -> "La personne qui travaillait auparavant sur le "
                        + "chantier est décédée. Ton hôtel de ville inachevé se trouve en %s. Veux-tu "
                        + "que je reprenne ce chantier au lieu de commencer un nouvel hôtel de ville "
                        + "? Réponds 'oui' ou 'non'.";
                    case TOWNHALL_RECOVERY_DECLINED -> "Je ne reprends pas la construction. Ton "
                        + "chantier reste sauvegardé.";
                    case TOWNHALL_RECOVERY_UNAVAILABLE -> "Je ne peux pas reprendre ce chantier "
                        + "maintenant, par exemple parce qu'il est déjà attribué ou que j'ai encore "
                        + "une autre tâche. Je n'ai rien changé.";
                    case TOWNHALL_RECOVERY_APPROACH -> "Le chantier en %s n'est pas encore accessible "
                        + "ou chargé, ou il est protégé par un autre propriétaire. Approche-toi "
                        + "avec moi, vérifie l'accès, puis confirme à nouveau.";
                    case TOWNHALL_RECOVERY_RESUMED -> "Je reprends ton hôtel de ville inachevé en %s. "
                        + "Je conserverai les parties déjà construites et me procurerai les matériaux "
                        + "manquants.";
            };
            // Croatian templates; 'nastavi raditi' is the resume phrase used in the same keys as
            // the other languages' equivalents.
            case "hr" -> switch (key) {
                case DROP_QUEUED -> "Prvo ću sigurno izaći, a zatim pred tobom ispustiti cijeli "
                    + "inventar, uključujući alat. Zadatak ću sačuvati za nastavak naredbom "
                    + "'nastavi raditi'. Ostani blizu mene na čvrstom i pristupačnom tlu.";
                case REPLACE_QUEUED -> "Promijenit ću zadatak čim sigurno izađem. Prethodni ću "
                    + "spremiti za kasnije, a već prikupljene predmete zadržati.";
                case PAUSE_QUEUED -> "Spremit ću i pauzirati zadatak čim sigurno izađem. Zatim mi "
                    + "možeš dati drugi ili reći 'nastavi raditi'.";
                case RESUME_QUEUED -> "Nastavit ću spremljeni zadatak čim sigurno izađem. Trenutačni "
                    + "zadatak, ako još traje, spremit ću za kasnije.";
                case PAUSED -> "Zadatak je pauziran i spremljen: %s. Daj mi drugi zadatak ili reci "
                    + "'nastavi raditi'.";
                case RESUMED -> "Nastavljam ovaj zadatak: %s.";
                case NO_PAUSED -> "Nemam spremljen zadatak koji mogu nastaviti. Daj mi novi zadatak.";
                case ALREADY_ACTIVE -> "Već radim na svojem zadatku. Ovo je trenutačno stanje:";
                case BACKLOG_FULL -> "Već imam četiri zadatka spremljena za kasnije. Neću prebrisati "
                    + "nijedan i zadržat ću trenutačni zadatak. Prvo nastavi spremljeni zadatak "
                    + "naredbom 'nastavi raditi'.";
                case NO_ACTIVE -> "Nemam aktivan zadatak prikupljanja ili izrade koji mogu pauzirati.";
                case DROP_FINISHED -> "Ispušteno je %s predmeta. Inventar mi je prazan; te predmete "
                    + "neću ponovno pokupiti.";
                case DROP_EMPTY -> "Inventar mi je već prazan; nijedan predmet nije ispušten.";
                case SAVED_ORDER -> "Zadatak spremljen za kasnije: %s. Možeš ga nastaviti naredbom "
                    + "'nastavi raditi'.";
                case OTHER_SAVED_ORDER -> "Dodatni zadatak spremljen za kasnije: %s.";
                case ACTIVE_ORDER -> "Trenutačni zadatak: %s.";
                case PENDING_CHANGE -> "Promjena na čekanju: %s.";
                case NONE -> "Nema zadatka.";
                case SUGGEST_COMMAND -> "Je li ovo bila tvoja namjera: '%s'? Ništa nije izvršeno. "
                    + "Ponovno pošalji predloženu naredbu ako je točna.";
                case AMOUNT_LIMIT -> "U jednom zadatku moguće je naručiti 1–64 predmeta, ali najviše "
                    + "16 nesloživih životinjskih proizvoda, poput kanti mlijeka. Veće količine "
                    + "podijeli u više zadataka.";
                // 'status' is a STATUS_QUESTIONS entry; Croatian questions such as "Što radiš?"
                // also match because the carons are removed, giving "sto radis".
                case CHAT_NO_ACTION -> "Ovaj razgovor nije pokrenuo ni promijenio zadatak. Napiši "
                    + "izravnu naredbu, npr. 'skupi 20 komada kože', ili 'skupi sada 20 komada "
                    + "kože' za promjenu zadatka. Napiši 'status' za stvarno stanje.";
                    case RESCUE_BLOCKS -> "Put s ljestvama je blokiran. Gradim siguran izlaz blokovima "
                        + "koje imam i ne zaboravljam tvoj zadatak.";
                    case RESOURCE_ALREADY_AVAILABLE -> "Traženih %s već imam u inventaru. Novo "
                        + "prikupljanje nije pokrenuto. Možeš ih uzeti ili zatražiti da ih ispustim. "
                        + "Za još materijala prvo ih uzmi ili zatraži veću ukupnu količinu.";
                    case LAST_RESOURCE_RESULT -> "Posljednji ispunjeni zahtjev za materijal: %s. To "
                        + "je prethodni rezultat, ne aktivni zadatak.";
                    case RESOURCE_CURRENT_STOCK -> "Trenutačno u inventaru imam %s tog materijala.";
                    case RESOURCE_DELIVERED_ALL -> "Gotovo: za tebe je ispuštena cijela tražena "
                        + "količina, %s.";
                    case STORAGE_BUILD -> "Ponestaje mi mjesta. Izgradit ću malo zajedničko "
                        + "skladište u blizini, a zatim nastaviti tvoj zadatak. Moći će ga koristiti "
                        + "i tvoji drugi građani.";
                    case STORAGE_READY -> "Zajedničko skladište na %s je spremno. Ondje ću spremiti "
                        + "višak, a zadržati alat i sastojke potrebne za zadatak.";
                    case STORAGE_WAIT -> "Inventar mi je pun, a još nije bilo moguće doći do "
                        + "uporabljivog skladišta niti ga izgraditi. Možeš postaviti pristupačnu "
                        + "škrinju ili uzeti višak materijala. Zadatak ću sačuvati.";
                    case HOSTILE_HUNT_PREPARING -> "Prije lova na neprijateljska čudovišta nabavit ću "
                        + "potrebne materijale te izraditi potpuni željezni oklop, željezni mač, "
                        + "luk i najmanje 16 strijela. Ako zatreba, prvu ću nit uzeti iz prave "
                        + "paučine. Lov počinjem tek kada sva izdržljiva oprema bude spremna i na "
                        + "meni.";
                    case TOWNHALL_RECOVERY_OFFER -> "Osoba koja je prethodno gradila preminula je. "
                        + "Tvoja nedovršena gradska vijećnica nalazi se na %s. Želiš li da "
                        + "nastavim postojeću gradnju umjesto da započnem novu vijećnicu? Odgovori "
                        + "'da' ili 'ne'.";
                    case TOWNHALL_RECOVERY_DECLINED -> "Neću preuzeti gradnju. Tvoje gradilište ostaje "
                        + "spremljeno.";
                    case TOWNHALL_RECOVERY_UNAVAILABLE -> "Trenutačno ne mogu preuzeti ovu gradnju, "
                        + "primjerice jer je već dodijeljena ili još imam drugi zadatak. Ništa nije "
                        + "promijenjeno.";
                    case TOWNHALL_RECOVERY_APPROACH -> "Gradilište na %s još nije dostupno ili "
                        + "učitano, ili ga štiti drugi vlasnik. Priđi bliže sa mnom, provjeri "
                        + "pristup i zatim ponovno potvrdi.";
                    case TOWNHALL_RECOVERY_RESUMED -> "Preuzimam tvoju nedovršenu gradsku vijećnicu "
                        + "na %s. Sačuvat ću već izgrađene dijelove i pribaviti materijale koji "
                        + "nedostaju.";
            };
            // English serves null, empty, "en" and every unrecognised code, so this branch is the
            // text most players see whenever the tag does not resolve to one of the four other
            // languages.
            default -> switch (key) {
                case DROP_QUEUED -> "I'll get out safely first, then drop my entire inventory, "
                    + "including tools, in front of you. I'll keep the order so you can say "
                    + "'resume work' afterwards. Please stay nearby on reachable, solid ground.";
                // The four _QUEUED keys all describe an action deferred until the citizen is
                // safely out, and each promises the order is saved rather than discarded.
                case REPLACE_QUEUED -> "I'll change orders once I'm safely out. I'll save the "
                    + "previous order for later and keep the items already gathered.";
                case PAUSE_QUEUED -> "I'll save and pause the order once I'm safely out. Then give "
                    + "me another order or say 'resume work'.";
                case RESUME_QUEUED -> "I'll resume the saved order once I'm safely out. I'll save "
                    + "any order still in progress for later.";
                case PAUSED -> "Order paused and saved: %s. Give me another order or say "
                    + "'resume work'.";
                case RESUMED -> "I'm resuming this order: %s.";
                case NO_PAUSED -> "I have no saved order I can resume. Give me a new order.";
                case ALREADY_ACTIVE -> "I'm already continuing my order. Here is its current status:";
                case BACKLOG_FULL -> "I already have four orders saved for later. I won't "
                    + "overwrite any of them, and I'll keep the current order. Continue a saved "
                    + "order first with 'resume work'.";
                // In every language NO_ACTIVE names only gathering and crafting orders as
                // pausable.
                case NO_ACTIVE -> "There is no active gathering or crafting order to pause.";
                case DROP_FINISHED -> "Dropped: %s items. My inventory is empty; I won't pick "
                    + "those items back up.";
                case DROP_EMPTY -> "My inventory is already empty; I haven't dropped any items.";
                case SAVED_ORDER -> "Order saved for later: %s. Say 'resume work' to continue it.";
                case OTHER_SAVED_ORDER -> "Additional order saved for later: %s.";
                // ACTIVE_ORDER and PENDING_CHANGE are short labels that each take one value and
                // end in a period; NONE is the same kind of label with no value.
                case ACTIVE_ORDER -> "Current order: %s.";
                case PENDING_CHANGE -> "Queued change: %s.";
                case NONE -> "No order.";
                case SUGGEST_COMMAND -> "Did you mean: '%s'? I haven't executed anything. Send "
                    + "the suggested command again if it is correct.";
                case AMOUNT_LIMIT -> "Each order supports 1–64 items, but at most 16 "
                    + "unstackable animal products such as milk buckets. Split larger quantities "
                    + "into several orders.";
                // The 'status' recommended here is an entry of STATUS_QUESTIONS, as are "what are
                // you doing" and similar full questions.
                case CHAT_NO_ACTION -> "This conversation did not start or change an order. Use "
                    + "a direct command, such as 'gather 20 leather', or 'gather 20 leather "
                    + "instead' to change an active order. Say 'status' for the real state.";
                        case RESCUE_BLOCKS -> "The ladder route is blocked. I'm using blocks I have "
                            + "to build a safe way out, while keeping your task in mind.";
                        case RESOURCE_ALREADY_AVAILABLE -> "I already have the requested %s in my "
                            + "inventory. No new gathering job was started. You can take them or ask me "
                            + "to drop them. For more supplies, take these first or request a higher "
                            + "total amount.";
                        case LAST_RESOURCE_RESULT -> "Last fulfilled material request: %s. This is a "
                            + "previous result, not an active order.";
                        case RESOURCE_CURRENT_STOCK -> "I currently have %s of that material in my "
                            + "inventory.";
                        // The %s follows "amount of", so it reads naturally as a quantity with its
                        // material, while RESOURCE_CURRENT_STOCK places its value before "of that
                        // material".
                        case RESOURCE_DELIVERED_ALL -> "Done: I dropped the order's entire requested "
                            + "amount of %s for you.";
                        case STORAGE_BUILD -> "I'm running short of space. I'll build a small shared "
                            + "depot nearby, then continue your order. Your other citizens can use it "
                            + "too.";
                        case STORAGE_READY -> "The shared depot at %s is ready. I'll store surplus "
                            + "there and keep the tools and ingredients needed for my order.";
                        case STORAGE_WAIT -> "My inventory is full and I haven't yet been able to reach "
                            + "or build usable storage. You can provide an accessible chest or take out "
                            + "surplus materials. I'll keep the order.";
                        case HOSTILE_HUNT_PREPARING -> "Before hunting hostile monsters, I'll gather "
                            + "and craft full iron armor, an iron sword, a bow, and at least 16 "
                            + "arrows. If needed, I'll take the first bow string from real cobwebs. "
                            + "I will only start once the durable equipment is actually equipped.";
                        // OFFER is the only template that asks the player a yes/no question; the
                        // DECLINED, UNAVAILABLE, APPROACH and RESUMED texts that follow are worded
                        // as replies to it.
                        case TOWNHALL_RECOVERY_OFFER -> "The previous builder died. Your unfinished "
                            + "town hall is at %s. Shall I continue this build instead of starting a "
                            + "new town hall? Reply 'yes' or 'no'.";
                        case TOWNHALL_RECOVERY_DECLINED -> "I won't take over the build. Your "
                            + "construction site stays saved.";
                        // UNAVAILABLE states that nothing changed and takes no value, unlike
                        // APPROACH and RESUMED, which name the site through %s.
                        case TOWNHALL_RECOVERY_UNAVAILABLE -> "I can't take over this build right "
                            + "now, for example because it is already assigned or I still have "
                            + "another job. I haven't changed anything.";
                        case TOWNHALL_RECOVERY_APPROACH -> "The site at %s is not reachable or loaded "
                            + "yet, or is protected by another owner. Move closer with me, check "
                            + "access, then confirm again.";
                        case TOWNHALL_RECOVERY_RESUMED -> "I'm taking over your unfinished town hall "
                            + "at %s. I'll preserve the existing sections and obtain the missing "
                            + "materials.";
            };
        };
    }

    /** Conservative closed-vocabulary status classifier; it performs no order actions itself. */
    public static boolean isStatusQuestion(String raw) {
        // Three cheap rejections come first: null, more than MAX_STATUS_LENGTH chars measured
        // before stripping, or any UNSAFE_STATUS character anywhere. Because tab and newline count
        // as control characters, a multi-line message is rejected here even if one of its lines is
        // "status".
        if (raw == null || raw.length() > MAX_STATUS_LENGTH || UNSAFE_STATUS.matcher(raw).find()) {
            return false;
        }
        // Stripping removes leading and trailing whitespace, so the quote checks below see the
        // first and last visible characters.
        String stripped = raw.strip();
        // A message that starts or ends with a straight apostrophe, starts with a left single
        // quote or ends with a right single quote is treated as quoted text rather than a
        // question, so "'status'" returns false. Apostrophes inside words are kept; "what's your
        // task" passes and becomes "what s your task" below.
        if (stripped.startsWith("'") || stripped.endsWith("'")
            || stripped.startsWith("‘") || stripped.endsWith("’")) {
            return false;
        }
        // Lowercasing with Locale.ROOT avoids locale-specific mappings such as the Turkish dotless
        // i. NFD splits accented letters into a base letter plus combining marks for MARKS to
        // remove. Neither ß nor đ decomposes, so they are mapped by hand: "ß" becomes "ss" and the
        // Croatian "đ" becomes "d".
        String folded = Normalizer.normalize(stripped.toLowerCase(Locale.ROOT), Normalizer.Form.NFD)
            .replace("ß", "ss")
            .replace('đ', 'd');
        // Marks go first, then every run of other characters becomes one space and the ends are
        // trimmed. Trace: "¿Qué estás haciendo?" becomes "¿que estas haciendo?", then " que estas
        // haciendo ", then "que estas haciendo"; "Qu'est-ce que tu fais ?" likewise becomes "qu
        // est ce que tu fais".
        String canonical = WORDS.matcher(MARKS.matcher(folded).replaceAll(""))
            .replaceAll(" ")
            .strip();
        // Exact membership only: anything that is not exactly an entry, such as "status please
        // now" or a lone "what", returns false.
        return STATUS_QUESTIONS.contains(canonical);
    }

    /**
     * Reduces a language tag or English language name to the code text switches on. Null becomes
     * "en"; otherwise the value is stripped and lowercased, and hyphens become underscores so both
     * tag styles split at the first separator: "de-AT" and "de_at" both give "de", and "pt_BR"
     * gives "pt".
     */
    private static String languageCode(String language) {
        String code = language == null ? "en" : language.strip().toLowerCase(Locale.ROOT)
            .replace('-', '_');
        int separator = code.indexOf('_');
        // Only the part before the first separator is kept, so region parts such as "_hr" in
        // "hr_hr" are dropped; a tag with no separator is used whole.
        if (separator >= 0) {
            code = code.substring(0, separator);
        }
        // English names of the five languages map to their codes; anything else, including an
        // empty string or a native name such as "deutsch", is returned unchanged and ends up in
        // text's English default.
        return switch (code) {
            case "german" -> "de";
            case "english" -> "en";
            case "spanish" -> "es";
            case "french" -> "fr";
            case "croatian" -> "hr";
            default -> code;
        };
    }
}
