/*
 * Builds the chat lines a citizen sends during a direct hostile-monster hunt: acceptance,
 * progress, searching, timeout and completion, plus refusals for an unsafe target, a bad amount, a
 * busy worker or a reserved build. Each method switches on a language code: "de", "es", "fr" and
 * "hr" get their own text, and any other code falls back to English. searching, timedOut and
 * completed all build on progress, so the counter format lives in one place. Target names come
 * from RentalDirectHostileHuntOrderParser.targetLabel, except in Croatian, where this class picks
 * the grammatical form from the amount.
 */
package com.fenravan.iv.citizen;

/** Brief in-character lifecycle messages for explicit hostile-monster hunts. */
public final class RentalDirectHostileHuntFeedback {
    private RentalDirectHostileHuntFeedback() {}

    /**
     * language must not be null: a switch on a null String throws NullPointerException, and the
     * same holds for every public method here.
     */
    public static String accepted(String language, RentalDirectHostileHuntOrderParser.Target target,
                                  int requestedAmount) {
        // goal puts the number in front of the label, e.g. an amount of 3 gives "3 " followed by
        // the label chosen for that amount.
        String goal = goal(language, target, requestedAmount);
        return switch (language) {
            case "de" -> "Alles klar. Ich jage " + goal
                    + ". Vor dem ersten Kampf beschaffe ich die nötigen Materialien, fertige die vollständige Schutzausrüstung an und lege sie an.";
            case "es" -> "De acuerdo. Cazaré " + goal
                    + ". Antes del primer combate conseguiré los materiales, fabricaré todo el equipo de protección y me lo pondré.";
            case "fr" -> "D'accord. Je vais chasser " + goal
                    + ". Avant le premier combat, je me procurerai les matériaux, fabriquerai tout l'équipement de protection et m'en équiperai.";
            case "hr" -> "U redu. Lovit ću " + goal
                    + ". Prije prve borbe nabavit ću i izraditi svu sigurnosnu opremu te se njome opremiti.";
            default -> "All right. I'll hunt " + goal
                    + ". Before the first fight, I'll obtain, craft, and equip the complete safety loadout.";
        };
    }

    /**
     * Produces "killed/requested label.", e.g. "Monster hunt: 2/5 " plus the label; the label is
     * chosen for the requested amount, not the kill count.
     */
    public static String progress(String language, RentalDirectHostileHuntOrderParser.Target target,
                                  int killed, int requestedAmount) {
        String targetName = progressTargetLabel(target, language, requestedAmount);
        return switch (language) {
            case "de" -> "Monsterjagd: " + killed + "/" + requestedAmount + " " + targetName + ".";
            case "es" -> "Caza de monstruos: " + killed + "/" + requestedAmount + " " + targetName + ".";
            case "fr" -> "Chasse aux monstres : " + killed + "/" + requestedAmount + " " + targetName + ".";
            case "hr" -> "Lov na čudovišta: " + killed + "/" + requestedAmount + " " + targetName + ".";
            default -> "Monster hunt: " + killed + "/" + requestedAmount + " " + targetName + ".";
        };
    }

    public static String searching(String language, RentalDirectHostileHuntOrderParser.Target target,
                                   int killed, int requestedAmount) {
        // Reuses progress, so the counter text matches the plain progress message exactly.
        String status = progress(language, target, killed, requestedAmount);
        return switch (language) {
            case "de" -> status + " Ich suche weiter in der geladenen Umgebung.";
            case "es" -> status + " Seguiré buscando en el entorno cargado.";
            case "fr" -> status + " Je poursuis la recherche dans la zone chargée.";
            case "hr" -> status + " Nastavljam potragu u učitanom području.";
            default -> status + " I'll keep searching the loaded nearby area.";
        };
    }

    /**
     * The kill count shown is whatever was passed in, so it can be below the requested amount.
     */
    public static String timedOut(String language, RentalDirectHostileHuntOrderParser.Target target,
                                  int killed, int requestedAmount) {
        String status = progress(language, target, killed, requestedAmount);
        return switch (language) {
            case "de" -> status + " In der begrenzten Suchzeit waren keine weiteren passenden Monster erreichbar. Ich beende den Auftrag, statt endlos zu suchen.";
            case "es" -> status + " No había más monstruos adecuados al alcance durante el tiempo de búsqueda limitado. Finalizo el encargo en vez de buscar sin fin.";
            case "fr" -> status + " Aucun autre monstre correspondant n'était accessible pendant la durée de recherche limitée. Je termine la commande au lieu de chercher sans fin.";
            case "hr" -> status + " Tijekom ograničenog vremena pretrage nije bilo drugih dostupnih odgovarajućih čudovišta. Završavam zadatak umjesto beskonačne potrage.";
            default -> status + " No more matching monsters were reachable during the bounded search time. I'm ending the order instead of searching forever.";
        };
    }

    /**
     * Passes requestedAmount as the kill count, so the counter always reads n/n, e.g. "Order
     * complete. Monster hunt: 5/5 ..." in English.
     */
    public static String completed(String language, RentalDirectHostileHuntOrderParser.Target target,
                                   int requestedAmount) {
        return switch (language) {
            case "de" -> "Auftrag erledigt. " + progress(language, target, requestedAmount, requestedAmount)
                    + " Die erreichbare Beute ist eingesammelt.";
            case "es" -> "Encargo completado. " + progress(language, target, requestedAmount, requestedAmount)
                    + " Se ha recogido el botín accesible.";
            case "fr" -> "Commande terminée. " + progress(language, target, requestedAmount, requestedAmount)
                    + " Le butin accessible a été ramassé.";
            case "hr" -> "Zadatak je dovršen. " + progress(language, target, requestedAmount, requestedAmount)
                    + " Dostupan plijen je pokupljen.";
            default -> "Order complete. " + progress(language, target, requestedAmount, requestedAmount)
                    + " Reachable loot has been collected.";
        };
    }

    /**
     * Takes no target; the species it names are the same four that the Croatian label switches
     * below handle.
     */
    public static String unsafeTarget(String language) {
        return switch (language) {
            case "de" -> "Diesen Jagdauftrag lehne ich ab. Direkte Jagd ist nur für Zombies, Skelette, Creeper und Spinnen erlaubt; Tiere, Haustiere und Bürger sind ausgeschlossen.";
            case "es" -> "Rechazo esa orden de caza. Solo se permite la caza directa de zombis, esqueletos, creepers y arañas; los animales, las mascotas y los ciudadanos están excluidos.";
            case "fr" -> "Je refuse cet ordre de chasse. La chasse directe est limitée aux zombies, squelettes, creepers et araignées ; animaux, familiers et citoyens sont exclus.";
            case "hr" -> "Odbijam taj lovački zadatak. Izravan lov dopušten je samo na zombije, kosture, creepere i pauke; životinje, ljubimci i građani su isključeni.";
            default -> "I refuse that hunt order. Direct hunting is limited to zombies, skeletons, creepers, and spiders; animals, pets, and citizens are excluded.";
        };
    }

    /**
     * The 1 to 64 range appears only in the message text; this class checks no amount.
     */
    public static String invalidAmount(String language) {
        return switch (language) {
            case "de" -> "Nenne für die Monsterjagd eine Menge von 1 bis 64.";
            case "es" -> "Indica una cantidad de 1 a 64 para la caza de monstruos.";
            case "fr" -> "Indique une quantité de 1 à 64 pour la chasse aux monstres.";
            case "hr" -> "Za lov na čudovišta navedi količinu od 1 do 64.";
            default -> "Specify an amount from 1 to 64 for the monster hunt.";
        };
    }

    public static String busy(String language) {
        return switch (language) {
            case "de" -> "Ich arbeite bereits an einem anderen Auftrag. Pausiere ihn oder sage ausdrücklich, dass ich ihn durch diese Jagd ersetzen soll.";
            case "es" -> "Ya estoy trabajando en otro encargo. Páusalo o indica expresamente que debo sustituirlo por esta caza.";
            case "fr" -> "Je travaille déjà sur une autre commande. Mets-la en pause ou indique explicitement que cette chasse doit la remplacer.";
            case "hr" -> "Već radim na drugom zadatku. Pauziraj ga ili izričito reci da ga trebam zamijeniti ovim lovom.";
            default -> "I'm already working on another order. Pause it or explicitly say that this hunt should replace it.";
        };
    }

    /**
     * Refusal used when an active build holds the worker's resources; unlike busy, it offers no
     * way to replace the current task.
     */
    public static String buildReserved(String language) {
        return switch (language) {
            case "de" -> "Ich kann die Monsterjagd jetzt nicht beginnen, weil meine Ressourcen und Arbeitsschritte für den laufenden Bau reserviert sind.";
            case "es" -> "No puedo empezar ahora la caza de monstruos porque mis recursos y pasos de trabajo están reservados para la construcción en curso.";
            case "fr" -> "Je ne peux pas commencer la chasse aux monstres maintenant, car mes ressources et étapes de travail sont réservées à la construction en cours.";
            case "hr" -> "Sada ne mogu započeti lov na čudovišta jer su moji resursi i radni koraci rezervirani za gradnju koja je u tijeku.";
            default -> "I cannot start the monster hunt now because my resources and work steps are reserved for the active build.";
        };
    }

    private static String goal(String language, RentalDirectHostileHuntOrderParser.Target target,
                               int requestedAmount) {
        // Croatian needs the object form after the verb ("Lovit ću 5 paukova"), which differs from
        // the form used in progress lines, so it skips the shared label.
        String label = "hr".equals(language) ? croatianHuntObjectLabel(target, requestedAmount)
                : RentalDirectHostileHuntOrderParser.targetLabel(target, language, requestedAmount);
        return requestedAmount + " " + label;
    }

    private static String progressTargetLabel(RentalDirectHostileHuntOrderParser.Target target, String language,
                                              int requestedAmount) {
        // Non-Croatian languages and a null target go to the shared label, so only Croatian with a
        // known target uses the forms below.
        if (!"hr".equals(language) || target == null) {
            return RentalDirectHostileHuntOrderParser.targetLabel(target, language, requestedAmount);
        }
        // Class 0 takes the singular form, and classes 1 and 2 share one form except for spiders.
        // Example: 21 gives "zombi", 3 gives "zombija", 3 gives "pauka" and 5 gives "paukova".
        int numberClass = croatianNumberClass(requestedAmount);
        // The switch has no default, so it must cover every Target constant; adding a constant to
        // Target requires a branch here and in croatianHuntObjectLabel.
        return switch (target) {
            case ZOMBIE -> numberClass == 0 ? "zombi" : "zombija";
            case SKELETON -> numberClass == 0 ? "kostur" : "kostura";
            case CREEPER -> numberClass == 0 ? "creeper" : "creepera";
            case SPIDER -> numberClass == 0 ? "pauk" : (numberClass == 1 ? "pauka" : "paukova");
        };
    }

    /**
     * Object form used after the hunt verb; only spiders change with the amount
     * ("2 pauka", but "5 paukova").
     */
    private static String croatianHuntObjectLabel(RentalDirectHostileHuntOrderParser.Target target,
                                                  int amount) {
        // A null target yields a literal question mark instead of throwing.
        if (target == null) return "?";
        return switch (target) {
            case ZOMBIE -> "zombija";
            case SKELETON -> "kostura";
            case CREEPER -> "creepera";
            case SPIDER -> croatianNumberClass(amount) == 2 ? "paukova" : "pauka";
        };
    }

    /**
     * Numbers ending in 1 (except 11) give 0; ending in 2-4 (except 12-14)
     * give 1; all others give 2.
     */
    private static int croatianNumberClass(int amount) {
        // Widening to long before abs stops Integer.MIN_VALUE from staying negative.
        long absolute = Math.abs((long) amount);
        long lastTwo = absolute % 100L;
        long lastOne = absolute % 10L;
        // Traced: 21 gives 0, 11 gives 2, 22 gives 1, 112 gives 2 because its last two digits are
        // 12, and 0 gives 2.
        if (lastOne == 1L && lastTwo != 11L) return 0;
        if (lastOne >= 2L && lastOne <= 4L && (lastTwo < 12L || lastTwo > 14L)) return 1;
        return 2;
    }
}
