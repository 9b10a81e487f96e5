/*
 * Runs as a standalone main program that feeds RentalCitizenDialogueParser accented and mixed-case
 * answers in five languages and stops with an AssertionError at the first wrong result. The final
 * checks confirm that unrelated words, a bare "done" and a question about the chest are refused.
 */
package com.fenravan.iv.citizen;

public final class RentalCitizenDialogueParserSelfTest {
    private RentalCitizenDialogueParserSelfTest() {}

    public static void main(String[] args) {
        for (String yes : new String[] {"yes", "ja", "sí", "oui", "da", "može"}) {
            require(RentalCitizenDialogueParser.isYes(yes), "yes: " + yes);
        }
        for (String no : new String[] {"no", "nein", "cancelar", "non", "odustani"}) {
            require(RentalCitizenDialogueParser.isNo(no), "no: " + no);
        }
        for (String gather : new String[] {"gather", "selbst sammeln", "recoger", "ramasser", "sakupi"}) {
            require(RentalCitizenDialogueParser.isGatherChoice(gather), "gather: " + gather);
        }
        // Mixed case and accents, as in "Truhe" and "škrinja", must be absorbed by normalization
        // before the set lookup.
        for (String chest : new String[] {"chest", "Truhe", "cofre", "coffre", "škrinja"}) {
            require(RentalCitizenDialogueParser.isChestChoice(chest), "chest: " + chest);
        }
        for (String done : new String[] {"done", "fertig", "listo", "terminé", "gotovo"}) {
            require(RentalCitizenDialogueParser.isDone(done), "done: " + done);
        }
        for (String chestDone : new String[] {
                "chest done", "Truhe fertig", "cofre listo", "coffre prêt", "škrinja gotova"}) {
            require(RentalCitizenDialogueParser.isChestDone(chestDone), "chest done: " + chestDone);
        }
        require(!RentalCitizenDialogueParser.isYes("maybe"), "maybe must not confirm a build");
        require(!RentalCitizenDialogueParser.isDone("still working"), "working must not finish setup");
        // A bare "done" passes isDone above but must fail isChestDone, which requires a full chest
        // phrase.
        require(!RentalCitizenDialogueParser.isChestDone("done"), "bare done must not register a chest");
        require(!RentalCitizenDialogueParser.isChestDone("Is the chest done?"),
                "question must not register a chest");
        System.out.println("RentalCitizenDialogueParserSelfTest OK");
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }
}
