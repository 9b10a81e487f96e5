package com.fenravan.iv.util;

import java.util.Random;
import java.util.UUID;

/**
 * Utility class for generating German names for entities.
 */
public class EntityNameGenerator {
    
    private static final String[] FIRST_NAMES = {
        // Male names
        "Hans", "Peter", "Klaus", "Wolfgang", "Helmut", "Gerhard", "Horst",
        "Dieter", "Jürgen", "Michael", "Thomas", "Andreas", "Frank", "Uwe",
        "Stefan", "Rainer", "Bernd", "Werner", "Manfred", "Günter",
        "Karl", "Friedrich", "Heinrich", "Otto", "Wilhelm", "Ludwig",
        "Franz", "Josef", "Georg", "Hermann", "Walter", "Kurt",
        
        // Female names  
        "Anna", "Maria", "Elisabeth", "Ursula", "Gertrud", "Helga",
        "Ingrid", "Monika", "Renate", "Christa", "Gisela", "Brigitte",
        "Karin", "Petra", "Sabine", "Angelika", "Heike", "Martina",
        "Susanne", "Andrea", "Claudia", "Katrin", "Birgit", "Ute",
        "Erika", "Hildegard", "Margarete", "Irmgard", "Elfriede",
        "Waltraud", "Edith", "Ilse"
    };
    
    private static final String[] LAST_NAMES = {
        "Müller", "Schmidt", "Schneider", "Fischer", "Weber", "Meyer",
        "Wagner", "Becker", "Schulz", "Hoffmann", "Schäfer", "Koch",
        "Bauer", "Richter", "Klein", "Wolf", "Schröder", "Neumann",
        "Schwarz", "Zimmermann", "Braun", "Krüger", "Hofmann", "Hartmann",
        "Lange", "Schmitt", "Werner", "Schmitz", "Krause", "Meier",
        "Lehmann", "Schmid", "Schulze", "Maier", "Köhler", "Herrmann",
        "König", "Walter", "Mayer", "Huber", "Kaiser", "Fuchs",
        "Peters", "Lang", "Scholz", "Möller", "Weiß", "Jung",
        "Hahn", "Schubert", "Vogel", "Friedrich", "Keller", "Günther",
        "Frank", "Berger", "Winkler", "Roth", "Beck", "Lorenz",
        "Baumann", "Franke", "Albrecht", "Schuster"
    };
    
    /**
     * Generate a random German name
     * @param random Random instance for name generation
     * @return A full name in format "FirstName LastName"
     */
    public static String generateName(Random random) {
        // Each name part is picked independently, so the same full name can come up for different
        // entities.
        String firstName = FIRST_NAMES[random.nextInt(FIRST_NAMES.length)];
        String lastName = LAST_NAMES[random.nextInt(LAST_NAMES.length)];
        return firstName + " " + lastName;
    }
    
    /**
     * Generate a name from a UUID seed for deterministic naming
     * @param uuid The entity's UUID
     * @return A full name based on the UUID
     */
    public static String generateName(UUID uuid) {
        // Folding both UUID halves into one seed gives the same name for an entity every time it
        // is generated.
        Random random = new Random(uuid.getMostSignificantBits() ^ uuid.getLeastSignificantBits());
        return generateName(random);
    }
    
    /**
     * Generate a name from an entity's ID for deterministic naming
     * @param entityId The entity's ID
     * @return A full name based on the entity ID
     */
    public static String generateName(int entityId) {
        // Same entity id always gives the same name, but ids are not kept across reloads the way
        // UUIDs are.
        Random random = new Random(entityId);
        return generateName(random);
    }
}
