/*
 * Turns a free-text chat request in German, English, Spanish, French or Croatian into a hunt order
 * for one of four target kinds and a count. parse screens and normalizes the raw text, then offers
 * it to each grammar in GRAMMARS order, and the first handled result wins. A grammar peels off
 * polite prefixes, replace markers, a verb and fillers, leaving "amount target" for
 * parseAmountAndTarget. That method reads digits or per-language number words, then looks the rest
 * up in per-language alias tables. canonicalCommand and targetLabel turn a result back into an
 * English command or a localized target name.
 */
package com.fenravan.iv.citizen;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RentalDirectHostileHuntOrderParser {
    /**
     * Upper bound for a VALID order: parsed amounts above it or below 1 come back as
     * INVALID_AMOUNT, and the progress helpers clamp and check against the same bound.
     */
    public static final int MAX_AMOUNT = 64;

    public enum Language { GERMAN("de"), ENGLISH("en"), SPANISH("es"), FRENCH("fr"), CROATIAN("hr");
        private final String code; Language(String code){this.code=code;} public String code(){return code;}}
    public enum Target { ZOMBIE("zombie"), SKELETON("skeleton"), CREEPER("creeper"), SPIDER("spider");
        private final String wireName; Target(String wireName){this.wireName=wireName;}
        /**
         * Exact, case-sensitive lookup by wire name; null or an unknown name gives null instead of
         * throwing.
         */
        public String wireName(){return wireName;} public static Target fromWireName(String value){if(value==null)return null;
            for(Target target:values()) if(target.wireName.equals(value)) return target; return null;}}
    /**
     * NONE means no grammar recognised the text; the other three are recognised orders, and only
     * VALID carries both a known target and an amount in 1..MAX_AMOUNT.
     */
    public enum Kind { NONE, VALID, INVALID_AMOUNT, UNSAFE_TARGET }
    /**
     * requestedTarget is the normalized text left after the amount, kept even when it names no
     * known target, in which case target is null.
     */
    public record ParsedOrder(Kind kind, Target target, int amount, Language language, boolean replaceExisting, String requestedTarget){
        public boolean valid(){return kind==Kind.VALID;} public boolean handled(){return kind!=Kind.NONE;}
        /**
         * Shared result for unrecognised input: amount 0, ENGLISH as language, no replace flag and
         * an empty requestedTarget.
         */
        private static final ParsedOrder NONE=new ParsedOrder(Kind.NONE,null,0,Language.ENGLISH,false,"");
    }

    /**
     * SPACE collapses whitespace runs, MARKS removes combining marks left by NFD decomposition,
     * and PUNCTUATION covers sentence marks including the inverted Spanish ones.
     */
    private static final Pattern SPACE=Pattern.compile("\\s+"), MARKS=Pattern.compile("\\p{M}+"),
        PUNCTUATION=Pattern.compile("[.!?,¿¡]+");
    /**
     * The whole raw string may hold only letters, combining marks, ASCII digits, whitespace, the
     * listed punctuation, straight or curly apostrophes and hyphens; anything else, such as a
     * slash, makes parse return NONE.
     */
    private static final Pattern SAFE_RAW=Pattern.compile("[\\p{L}\\p{M}0-9\\s.!?,¿¡’'\\-]+");
    /**
     * A sign directly before a digit, at the start or after whitespace, is refused outright,
     * because normalize would turn the hyphen in "hunt -3 zombies" into a space and read a valid
     * count of 3.
     */
    private static final Pattern SIGNED_AMOUNT=Pattern.compile("(?:^|\\s)[+-]\\d");
    /**
     * Whole-text match of one to nine digits followed by whitespace and the rest; a longer digit
     * run fails and the text falls through to the number-word scan.
     */
    private static final Pattern DIGITS=Pattern.compile("^(\\d{1,9})(?:\\s+(.+))?$");

    /**
     * All words are in normalized form (lower case, no diacritics, apostrophes and hyphens as
     * spaces) because they are compared against normalize output.
     */
    private record Grammar(Language language, List<String> verbs, List<String> prefixes,
        List<String> fillers, List<String> replaceMarkers){}
    /**
     * parse stops at the first grammar whose result is handled, so German is tried first and an
     * UNSAFE_TARGET or INVALID_AMOUNT from an earlier grammar hides any later one.
     */
    private static final List<Grammar> GRAMMARS=List.of(
        new Grammar(Language.GERMAN,List.of("jage","jag","tote","erlege","beseitige"),List.of("kannst du","konntest du","bitte"),List.of("bitte","fur mich","mir"),List.of("stattdessen","statt dessen","jetzt","nun")),
        new Grammar(Language.ENGLISH,List.of("hunt","kill","slay"),List.of("could you","can you","please"),List.of("please","for me"),List.of("instead","now")),
        new Grammar(Language.SPANISH,List.of("caza","mata","cazar","matar"),List.of("por favor","podrias","puedes"),List.of("por favor","para mi"),List.of("en su lugar","ahora")),
        new Grammar(Language.FRENCH,List.of("chasse","tue","chasser","tuer","eliminer","elimine"),List.of("s il te plait","pourrais tu","peux tu"),List.of("s il te plait","pour moi"),List.of("a la place","plutot","maintenant")),
        new Grammar(Language.CROATIAN,List.of("lovi","ubij","loviti","ubiti"),List.of("molim te","mozes li"),List.of("molim te","za mene"),List.of("umjesto toga","sada")));
    /**
     * Static fields initialise in declaration order and buildSortedNumberWords reads NUMBER_WORDS,
     * so this line must stay above SORTED_NUMBER_WORDS.
     */
    private static final Map<Language,Map<String,Integer>> NUMBER_WORDS=buildNumberWords();
    private static final Map<Language,List<Map.Entry<String,Integer>>> SORTED_NUMBER_WORDS=buildSortedNumberWords();
    private static final Map<Language,Map<String,Target>> TARGETS=buildTargets();

    private RentalDirectHostileHuntOrderParser(){}

    /**
     * Example: "Bitte töte 3 Zombies!" normalizes to "bitte tote 3 zombies"; the German grammar
     * strips "bitte", matches the verb "tote" and returns a VALID order for 3 ZOMBIE.
     */
    public static ParsedOrder parse(String raw){
        if(raw==null||raw.isBlank()||raw.length()>160||!SAFE_RAW.matcher(raw).matches()
                ||SIGNED_AMOUNT.matcher(raw).find()) return ParsedOrder.NONE;
        String normalized=normalize(raw);
        // Input made only of punctuation, such as "?!", passes the screen but normalizes to an
        // empty string.
        if(normalized.isEmpty()) return ParsedOrder.NONE;
        for(Grammar grammar:GRAMMARS){ParsedOrder parsed=parseGrammar(normalized,grammar); if(parsed.handled()) return parsed;}
        return ParsedOrder.NONE;
    }

    /**
     * Expected shape: [prefixes] [marker] verb [fillers or markers] amount target [fillers or
     * markers]; each stripping loop stops once nothing changes. Example: "can you please hunt 2
     * spiders instead" loses "can you" and "please", matches "hunt", and the trailing "instead"
     * sets replace before "2 spiders" is parsed.
     */
    private static ParsedOrder parseGrammar(String input,Grammar grammar){
        // German first tries the modal form with the infinitive last and falls back to the
        // verb-first form below only if that is not handled.
        if(grammar.language()==Language.GERMAN){
            ParsedOrder modal=parseGermanModal(input,grammar); if(modal.handled()) return modal;}
        String text=input; boolean replace=false;
        for(int i=0;i<3;i++){String stripped=stripLeading(text,grammar.prefixes()); if(stripped.equals(text))break; text=stripped;}
        // A marker before the verb, as in "instead hunt 3 zombies", also requests replacing the
        // current order.
        String marked=stripLeading(text,grammar.replaceMarkers()); if(!marked.equals(text)){replace=true; text=marked;}
        // The verb must be the whole text or be followed by a space, so "hunter 3 zombies" does
        // not match "hunt"; a bare verb leaves nothing after it and yields NONE.
        String verb=matchingPrefix(text,grammar.verbs()); if(verb==null) return ParsedOrder.NONE;
        text=text.substring(verb.length()).strip(); if(text.isEmpty()) return ParsedOrder.NONE;
        // Fillers and markers between verb and amount may come in any order, up to four removals:
        // "slay for me 5 creepers" becomes "5 creepers".
        for(int i=0;i<4;i++){
            String filler=stripLeading(text,grammar.fillers());
            if(!filler.equals(text)){text=filler;continue;}
            String marker=stripLeading(text,grammar.replaceMarkers());
            if(marker.equals(text))break;
            replace=true; text=marker;
        }
        for(int i=0;i<4;i++){
            String filler=stripTrailing(text,grammar.fillers());
            if(!filler.equals(text)){text=filler;continue;}
            String marker=stripTrailing(text,grammar.replaceMarkers());
            if(marker.equals(text))break;
            replace=true; text=marker;
        }
        return parseAmountAndTarget(text,grammar,replace);
    }

    /**
     * Example: "könntest du bitte 4 Skelette erlegen" normalizes to "konntest du bitte 4 skelette
     * erlegen", loses "konntest du", "bitte" and the final "erlegen", and leaves "4 skelette" for
     * SKELETON.
     */
    private static ParsedOrder parseGermanModal(String input,Grammar grammar){
        // Rejecting a text equal to the modal guarantees a following space, which the substring
        // below skips.
        String modal=matchingPrefix(input,List.of("kannst du","konntest du")); if(modal==null||input.equals(modal)) return ParsedOrder.NONE;
        String text=input.substring(modal.length()+1).strip(); boolean replace=false;
        for(int i=0;i<4;i++){String filler=stripLeading(text,grammar.fillers()); if(!filler.equals(text)){text=filler;continue;}
            String marker=stripLeading(text,grammar.replaceMarkers()); if(marker.equals(text))break; replace=true; text=marker;}
        // The infinitive must follow a space at the end, and a text that is only the infinitive is
        // rejected, so the cut below removes exactly the verb and its space.
        String infinitive=matchingSuffix(text,List.of("jagen","toten","erlegen","beseitigen")); if(infinitive==null||text.equals(infinitive)) return ParsedOrder.NONE;
        text=text.substring(0,text.length()-infinitive.length()-1).strip();
        for(int i=0;i<3;i++){String filler=stripTrailing(text,grammar.fillers()); if(!filler.equals(text)){text=filler;continue;}
            String marker=stripTrailing(text,grammar.replaceMarkers()); if(marker.equals(text))break; replace=true; text=marker;}
        return parseAmountAndTarget(text,grammar,replace);
    }

    private static ParsedOrder parseAmountAndTarget(String text,Grammar grammar,boolean replace){
        // A count and a non-empty remainder are both required, so "hunt zombies" and "hunt 3" give
        // NONE and later grammars still get a turn.
        AmountMatch amount=parseAmount(text,grammar.language()); if(!amount.explicit()||amount.remainder().isBlank()) return ParsedOrder.NONE;
        // An unknown remainder still counts as handled, which stops parse from trying later
        // languages: "hunt 3 cows" ends here as UNSAFE_TARGET with requestedTarget "cows".
        Target target=TARGETS.get(grammar.language()).get(amount.remainder()); if(target==null)
            return new ParsedOrder(Kind.UNSAFE_TARGET,null,amount.value(),grammar.language(),replace,amount.remainder());
        // The range check comes after the target lookup, so "hunt 0 zombies" and "hunt 65 zombies"
        // are INVALID_AMOUNT with the target filled in.
        Kind kind=amount.value()>=1&&amount.value()<=MAX_AMOUNT?Kind.VALID:Kind.INVALID_AMOUNT;
        return new ParsedOrder(kind,target,amount.value(),grammar.language(),replace,amount.remainder());
    }

    private record AmountMatch(boolean explicit,int value,String remainder){}
    private static AmountMatch parseAmount(String text,Language language){
        Matcher digits=DIGITS.matcher(text);
        if(digits.matches()&&digits.group(2)!=null){
            long raw;
            // The value is capped at Integer.MAX_VALUE before the int cast, so an oversized count
            // ends as INVALID_AMOUNT instead of wrapping.
            try{raw=Long.parseLong(digits.group(1));}catch(NumberFormatException ignored){raw=Integer.MAX_VALUE;}
            return new AmountMatch(true,(int)Math.min(Integer.MAX_VALUE,raw),digits.group(2).strip());
        }
        // Longer phrases are tried first because shorter ones can prefix them: in "twenty one
        // zombies" both "twenty" and "twenty one" match, and the longer wins, giving 21 instead of
        // 20 with remainder "one zombies".
        for(Map.Entry<String,Integer> entry:SORTED_NUMBER_WORDS.get(language)){
            String word=entry.getKey();
            if(text.startsWith(word+" ")) return new AmountMatch(true,entry.getValue(),text.substring(word.length()+1).strip());
        }
        return new AmountMatch(false,0,text);
    }

    /**
     * Returns the first choice that is the whole text or is followed by a space, so list order
     * decides between overlapping choices.
     */
    private static String matchingPrefix(String text,List<String> choices){
        for(String choice:choices) if(text.equals(choice)||text.startsWith(choice+" ")) return choice; return null;}
    private static String matchingSuffix(String text,List<String> choices){
        for(String choice:choices) if(text.equals(choice)||text.endsWith(" "+choice)) return choice; return null;}
    /**
     * Leaves the text unchanged when nothing matches or the text is exactly a choice, so callers
     * detect progress by comparing with the input and never strip down to empty.
     */
    private static String stripLeading(String text,List<String> choices){
        String choice=matchingPrefix(text,choices); return choice==null||text.equals(choice)?text:text.substring(choice.length()+1).strip();}
    /**
     * Removes the first listed choice found at the end after a space; a text equal to a choice is
     * kept whole.
     */
    private static String stripTrailing(String text,List<String> choices){
        for(String choice:choices) if(text.endsWith(" "+choice)) return text.substring(0,text.length()-choice.length()-1).strip();
        return text;}
    /**
     * Always English, whatever the order's language. Example: ZOMBIE, 3, true gives "hunt 3 zombie
     * instead", which parse reads back as a VALID replacing order.
     */
    public static String canonicalCommand(Target target,int amount,boolean replaceExisting){
        if(target==null||amount<1||amount>MAX_AMOUNT) return "";
        return "hunt "+amount+" "+target.wireName()+(replaceExisting?" instead":"");
    }

    /**
     * A null or unknown languageCode uses the English labels; amount only picks singular for
     * exactly 1, so 0 gives plural, and the Croatian and German creeper labels ignore it. Example:
     * SPIDER, "de", 1 gives "Spinne".
     */
    public static String targetLabel(Target target,String languageCode,int amount){
        if(target==null) return "?"; boolean one=amount==1;
        return switch(languageCode==null?"en":languageCode){
            case "de"->switch(target){case ZOMBIE->one?"Zombie":"Zombies";case SKELETON->one?"Skelett":"Skelette";case CREEPER->"Creeper";case SPIDER->one?"Spinne":"Spinnen";};
            case "es"->switch(target){case ZOMBIE->one?"zombi":"zombis";case SKELETON->one?"esqueleto":"esqueletos";case CREEPER->one?"creeper":"creepers";case SPIDER->one?"araña":"arañas";};
            case "fr"->switch(target){case ZOMBIE->one?"zombie":"zombies";case SKELETON->one?"squelette":"squelettes";case CREEPER->one?"creeper":"creepers";case SPIDER->one?"araignée":"araignées";};
            case "hr"->switch(target){case ZOMBIE->"zombija";case SKELETON->"kostura";case CREEPER->"creepera";case SPIDER->"pauka";};
            default->switch(target){case ZOMBIE->one?"zombie":"zombies";case SKELETON->one?"skeleton":"skeletons";case CREEPER->one?"creeper":"creepers";case SPIDER->one?"spider":"spiders";};
        };
    }

    /**
     * Aliases are normalized words, so accented names appear without marks, such as Spanish
     * "arana".
     */
    private static Map<Language,Map<String,Target>> buildTargets(){
        Map<Language,Map<String,Target>> map=new EnumMap<>(Language.class);
        map.put(Language.GERMAN,targetMap(Target.ZOMBIE,"zombie","zombies",Target.SKELETON,"skelett","skelette","skeletten",Target.CREEPER,"creeper","creepers",Target.SPIDER,"spinne","spinnen"));
        map.put(Language.ENGLISH,targetMap(Target.ZOMBIE,"zombie","zombies",Target.SKELETON,"skeleton","skeletons",Target.CREEPER,"creeper","creepers",Target.SPIDER,"spider","spiders"));
        map.put(Language.SPANISH,targetMap(Target.ZOMBIE,"zombi","zombis","zombie","zombies",Target.SKELETON,"esqueleto","esqueletos",Target.CREEPER,"creeper","creepers",Target.SPIDER,"arana","aranas"));
        map.put(Language.FRENCH,targetMap(Target.ZOMBIE,"zombie","zombies",Target.SKELETON,"squelette","squelettes",Target.CREEPER,"creeper","creepers",Target.SPIDER,"araignee","araignees"));
        map.put(Language.CROATIAN,targetMap(Target.ZOMBIE,"zombi","zombija","zombije",Target.SKELETON,"kostur","kostura","kosture",Target.CREEPER,"creeper","creepera","creepere",Target.SPIDER,"pauk","pauka","paukove"));
        return Map.copyOf(map);
    }
    /**
     * Each Target starts a group and the strings after it are that target's aliases; strings
     * before the first Target are dropped.
     */
    private static Map<String,Target> targetMap(Object... values){
        Map<String,Target> out=new LinkedHashMap<>(); Target current=null; for(Object value:values){
            if(value instanceof Target target)current=target; else if(value instanceof String alias&&current!=null)out.put(alias,current);} return Map.copyOf(out);}

    /**
     * Phrases cover 1 through 99, so spelled-out amounts above MAX_AMOUNT end as INVALID_AMOUNT
     * instead of NONE.
     */
    private static Map<Language,Map<String,Integer>> buildNumberWords(){
        Map<Language,Map<String,Integer>> map=new EnumMap<>(Language.class);
        for(Language language:Language.values()){
            Map<String,Integer> values=new LinkedHashMap<>();
            for(int i=1;i<=99;i++) for(String word:numberPhrases(language,i)) values.put(word,i);
            map.put(language,Map.copyOf(values));
        }
        return Map.copyOf(map);
    }

    private static Map<Language,List<Map.Entry<String,Integer>>> buildSortedNumberWords(){
        Map<Language,List<Map.Entry<String,Integer>>> sorted=new EnumMap<>(Language.class);
        for(Language language:Language.values()){
            List<Map.Entry<String,Integer>> values=new ArrayList<>(NUMBER_WORDS.get(language).entrySet());
            // Only length decides the order; two equal-length phrases cannot both prefix the same
            // text followed by a space, so their relative order does not matter.
            values.sort(Comparator.<Map.Entry<String,Integer>>comparingInt(entry->entry.getKey().length()).reversed());
            sorted.put(language,List.copyOf(values));
        }
        return Map.copyOf(sorted);
    }

    /**
     * Value 1 also gets article forms, so "hunt a zombie" or "tue un zombie" reads as 1.
     */
    private static List<String> numberPhrases(Language language,int value){
        return switch(language){
            case GERMAN->value==1?List.of("eins","ein","eine","einen","einem"):List.of(germanNumber(value));
            case ENGLISH->value==1?List.of("one","a","an"):List.of(englishNumber(value));
            case SPANISH->spanishNumbers(value);
            case FRENCH->value==1?List.of("un","une"):List.of(frenchNumber(value));
            case CROATIAN->croatianNumbers(value);
        };
    }

    private static String germanNumber(int value){
        String[] base={"","eins","zwei","drei","vier","funf","sechs","sieben","acht","neun","zehn","elf","zwolf",
            "dreizehn","vierzehn","funfzehn","sechzehn","siebzehn","achtzehn","neunzehn"}; if(value<20)return base[value];
        String[] tens={"","","zwanzig","dreissig","vierzig","funfzig","sechzig","siebzig","achtzig","neunzig"}; int rem=value%10;
        // Units come before tens, joined by "und", with "ein" in compounds: 21 gives
        // "einundzwanzig", 35 "funfunddreissig".
        return rem==0?tens[value/10]:(rem==1?"ein":base[rem])+"und"+tens[value/10];
    }
    private static String englishNumber(int value){
        String[] base={"","one","two","three","four","five","six","seven","eight","nine","ten","eleven","twelve",
            "thirteen","fourteen","fifteen","sixteen","seventeen","eighteen","nineteen"}; if(value<20)return base[value];
        // A hyphenated "forty-two" normalizes to "forty two", which is the spaced form produced
        // here.
        String[] tens={"","","twenty","thirty","forty","fifty","sixty","seventy","eighty","ninety"}; return value%10==0?tens[value/10]:tens[value/10]+" "+base[value%10];
    }
    private static String spanishNumber(int value){
        String[] base={"","uno","dos","tres","cuatro","cinco","seis","siete","ocho","nueve","diez","once","doce",
            "trece","catorce","quince","dieciseis","diecisiete","dieciocho","diecinueve","veinte","veintiuno",
            "veintidos","veintitres","veinticuatro","veinticinco","veintiseis","veintisiete","veintiocho","veintinueve"};
        if(value<30)return base[value];
        String[] tens={"","","","treinta","cuarenta","cincuenta","sesenta","setenta","ochenta","noventa"};
        // Below 30 each number is one word; above, tens and units are joined by " y ": 45 gives
        // "cuarenta y cinco".
        return value%10==0?tens[value/10]:tens[value/10]+" y "+base[value%10];
    }
    private static List<String> spanishNumbers(int value){
        String base=spanishNumber(value); if(value==1)return List.of(base,"un","una");
        // Numbers ending in 1 also get shortened forms; 11 is excluded because it has no "uno"
        // ending. Example: 21 yields "veintiuno", "veintiun" and "veintiuna".
        if(value%10==1&&value!=11){
            String stem=base.substring(0,base.length()-"uno".length()); return List.of(base,stem+"un",stem+"una");
        }
        return List.of(base);
    }
    private static String frenchNumber(int value){
        String[] base={"","un","deux","trois","quatre","cinq","six","sept","huit","neuf","dix","onze","douze",
            "treize","quatorze","quinze","seize","dix sept","dix huit","dix neuf"};
        if(value<20)return base[value];
        String[] tens={"","","vingt","trente","quarante","cinquante","soixante"}; int rem=value%10;
        if(value/10<=6){
            if(rem==0)return tens[value/10];
            // Hyphens are written as spaces; 21 to 61 with unit 1 use " et un", so 41 gives
            // "quarante et un".
            return tens[value/10]+(rem==1?" et un":" "+base[rem]);
        }
        // 70 to 79 add 10 to 19 to soixante: 71 gives "soixante onze", 77 "soixante dix sept"; 80
        // is "quatre vingts" and 95 "quatre vingt quinze".
        if(value<80)return "soixante "+base[value-60];
        String prefix=value==80?"quatre vingts":"quatre vingt";
        return value==80?prefix:prefix+" "+base[value-80];
    }
    private static List<String> croatianNumbers(int value){
        String[] base={"","jedan","dva","tri","cetiri","pet","sest","sedam","osam","devet","deset","jedanaest",
            "dvanaest","trinaest","cetrnaest","petnaest","sesnaest","sedamnaest","osamnaest","devetnaest"};
        if(value<20)return value==1?List.of("jedan","jednog"):List.of(base[value]);
        String[] tens={"","","dvadeset","trideset","cetrdeset","pedeset","sezdeset","sedamdeset","osamdeset","devedeset"};
        if(value%10==0)return List.of(tens[value/10]);
        String unit=value%10==1?"jedan":base[value%10]; String compound=tens[value/10]+" "+unit;
        // Units of 1 get four phrases, with and without " i " and with "jednog"; other units get
        // two, and 1 itself "jedan" and "jednog".
        if(value%10==1)return List.of(compound,tens[value/10]+" jednog",tens[value/10]+" i jednog",tens[value/10]+" i "+unit);
        return List.of(compound,tens[value/10]+" i "+unit);
    }

    private static String normalize(String raw){
        // Locale.ROOT keeps lower-casing independent of the default locale; ß and đ have no NFD
        // decomposition, so they are mapped by hand.
        String result=Normalizer.normalize(raw.toLowerCase(Locale.ROOT),Normalizer.Form.NFD).replace("ß","ss").replace('đ','d');
        // With marks gone "töte" becomes "tote"; apostrophes become spaces, so "s'il te plaît"
        // reaches the French grammar as "s il te plait".
        result=MARKS.matcher(result).replaceAll(""); result=result.replace('’',' ').replace('\'',' ').replace('-',' ');
        // Punctuation becomes a space so the words it separated stay apart before whitespace is
        // collapsed and trimmed.
        result=PUNCTUATION.matcher(result).replaceAll(" "); return SPACE.matcher(result).replaceAll(" ").strip();
    }
}
