/*
 * Builds a random "FirstName LastName" string from fixed lists of male first names, female first
 * names and surnames. The Random-based method does all the picking: it chooses the sex, then a
 * first name from that pool, then a surname. The seed overload wraps a fresh Random around that
 * same method, so a given seed always gives the same name. Repeats are possible, so callers that
 * need distinct names must check the result themselves.
 */
package com.fenravan.iv.citizen;

import java.util.Random;

/**
 * Generates German names for citizens
 */
public class CitizenNameGenerator {
    
    /**
     * First-name pool used when nextBoolean returns true. Each slot is equally likely, so an entry
     * that appears more than once is drawn proportionally more often.
     */
    private static final String[] FIRST_NAMES_MALE = {
        "Hans", "Fritz", "Karl", "Otto", "Wilhelm", "Heinrich", "Friedrich", "Ludwig",
        "Gustav", "Ernst", "Walter", "Hermann", "Paul", "Georg", "Josef", "Anton",
        "Franz", "Johann", "Peter", "Michael", "Thomas", "Andreas", "Stefan", "Klaus",
        "Dieter", "Jürgen", "Wolfgang", "Helmut", "Horst", "Günter", "Rolf", "Bernd",
        "Konrad", "Siegfried", "Werner", "Reinhold", "Bruno", "Otto", "Norbert", "Oswald",
        "Rudolf", "Siegmund", "Theodor", "Ulrich", "Viktor", "Xaver", "Yvain", "Zacharias",
        "Adalbert", "Balthazar", "Cornelius", "Dietrich", "Egon", "Florian", "Gerfried",
        "Hubertus", "Ignatz", "Johanes", "Kaspar", "Leopold", "Maximilian", "Nikolaus",
        "Oskar", "Philipp", "Quirin", "Ruprecht", "Silvester", "Titus", "Ulysses", "Veit",
        "Waldemar", "Xavier", "Yannick", "Zenon", "Aloysious", "Bogislaw", "Crispin",
        "Damian", "Erasmus", "Fidelius", "Gisbert", "Hansjörg", "Innoberth", "Jaroslav",
        "Karlheinz", "Laszlo", "Matthias", "Nathan", "Olaf", "Pantaleon", "Quantum",
        "Rainald", "Sixten", "Tilman", "Udalrich", "Volkmar"
    };
    
    /**
     * First-name pool used when nextBoolean returns false. It must stay non-empty, because
     * nextInt(0) throws IllegalArgumentException.
     */
    private static final String[] FIRST_NAMES_FEMALE = {
        "Anna", "Maria", "Elisabeth", "Margarete", "Gertrud", "Emma", "Frieda", "Martha",
        "Helga", "Irmgard", "Hildegard", "Ingrid", "Ursula", "Christa", "Gisela", "Monika",
        "Petra", "Sabine", "Claudia", "Andrea", "Karin", "Brigitte", "Renate", "Erika",
        "Heike", "Susanne", "Angelika", "Gabriele", "Martina", "Barbara", "Birgit", "Ute",
        "Doris", "Eleonore", "Fabiane", "Georgine", "Henriette", "Inge", "Johanna", "Katharina",
        "Lore", "Marianne", "Nathalie", "Olga", "Pauline", "Quilla", "Rosemarie", "Stefanie",
        "Theresa", "Ulla", "Veronica", "Waltraut", "Xenia", "Yolande", "Zita", "Adelheid",
        "Bernadine", "Clothilde", "Dominique", "Ernestine", "Felicitas", "Genoveva", "Heidrun",
        "Irmengard", "Josefina", "Karla", "Leonore", "Magdalena", "Narcissa", "Ophelia",
        "Philomena", "Quinley", "Raymonde", "Sigrid", "Theodora", "Umberta", "Veronika",
        "Walburga", "Xenia", "Yvonne", "Zelda", "Adelaida", "Beatrice", "Catalina", "Daniela",
        "Edith", "Fernanda", "Greta"
    };
    
    /**
     * Surname pool shared by both sexes and drawn independently of the first name. Any first name
     * can therefore pair with any surname.
     */
    private static final String[] LAST_NAMES = {
        "Müller", "Schmidt", "Schneider", "Fischer", "Weber", "Meyer", "Wagner", "Becker",
        "Schulz", "Hoffmann", "Schäfer", "Koch", "Bauer", "Richter", "Klein", "Wolf",
        "Schröder", "Neumann", "Schwarz", "Zimmermann", "Braun", "Krüger", "Hofmann", "Hartmann",
        "Lange", "Schmitt", "Werner", "Schmitz", "Krause", "Meier", "Lehmann", "Schmid",
        "Schulze", "Maier", "Köhler", "Herrmann", "König", "Walter", "Mayer", "Huber",
        "Kaiser", "Fuchs", "Peters", "Lang", "Scholz", "Möller", "Weiß", "Jung", "Vogt",
        "Volkmann", "Vollert", "Volk", "Völker", "Volker", "Völkl", "Vollrath", "Vollstädt",
        "Vollstädter", "Vollstedt", "Vollstedter", "Vollstedt", "Vollstettin", "Vollstetter",
        "Vollstets", "Vollstichter", "Vollstich", "Vollstein", "Vollsteiner", "Vollsteins",
        "Vollsteintz", "Vollsteinzer", "Vollstengel", "Vollstengelin", "Vollstengelm", "Vollstengler",
        "Vollstenglin", "Vollstengls", "Vollstengls", "Vollstenglt", "Vollstenglu", "Vollstengly",
        "Vollstengoff", "Vollstengoid", "Vollstenglor", "Vollstengloth", "Vollstengpoff", "Vollstengroff",
        "Vollstengschaeff", "Vollstengsheim", "Vollstengsog", "Vollstengson", "Vollstengsthal",
        "Vollstengsthal", "Vollstengt", "Vollstengtal", "Vollstengtalter"
    };
    
    /**
     * Generate a random German name
     * @param random Random instance for generation
     * @return Generated name as "FirstName LastName"
     */
    public static String generateName(Random random) {
        // The draw order is boolean, then first-name index, then surname index. Changing that
        // order, or the length of any list, changes which name a given seed produces.
        boolean isMale = random.nextBoolean();
        // nextInt(length) returns 0 to length-1. For example, if nextBoolean is true and nextInt
        // returns 0, the first name is "Hans".
        String firstName = isMale 
            ? FIRST_NAMES_MALE[random.nextInt(FIRST_NAMES_MALE.length)]
            : FIRST_NAMES_FEMALE[random.nextInt(FIRST_NAMES_FEMALE.length)];
        // The surname is drawn third from the same Random, so it depends on the two earlier draws.
        String lastName = LAST_NAMES[random.nextInt(LAST_NAMES.length)];
        
        // The parts are joined with a single space and nothing else. No check against reserved or
        // already-used names happens here.
        return firstName + " " + lastName;
    }
    
    /**
     * Generate a random German name using a seed
     * @param seed Seed for deterministic generation
     * @return Generated name as "FirstName LastName"
     */
    public static String generateName(long seed) {
        // java.util.Random with a fixed seed produces a fixed sequence. The same seed therefore
        // always yields the same name while the lists and the draw order stay unchanged.
        Random random = new Random(seed);
        // Delegates so both overloads share one selection path.
        return generateName(random);
    }
}
