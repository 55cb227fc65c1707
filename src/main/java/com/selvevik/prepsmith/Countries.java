/*
 * Holds one shared lookup table from two-letter lowercase keys to dial-prefix strings made of "+"
 * and digits. The table is filled once, when the class is first initialised, by an instance
 * initialiser in an anonymous HashMap subclass, and readers use the public static field directly.
 * Several values repeat across keys, and some values begin with a shorter value held by another
 * key. Only the key-to-value direction gives one answer.
 */
package com.selvevik.prepsmith;

import java.util.HashMap;

public class Countries {
    /**
     * Lookups are case-sensitive because every key is lowercase: get("gb") returns "+44" but
     * get("GB") returns null. A HashMap keeps no insertion order, so iterating it to build a list
     * will not follow the order of the puts below; sort explicitly if order matters. The map is
     * mutable, so a put or remove by any caller changes it for every later reader.
     */
    public static HashMap<String, String> countries = new HashMap<String, String>() {{
        put("af", "+93");  //  Afghanistan (AF, AFG)
        // "+358" is shared by "ax" and "fi". When building a prefix-to-key map from this table,
        // later puts overwrite earlier ones, so the key that survives depends on the iteration
        // order.
        put("ax", "+358");  //  Aland Islands (AX, ALA)
        put("al", "+355");  //  Albania (AL, ALB)
        put("dz", "+213");  //  Algeria (DZ, DZA)
        // Entries like this one are the string "+1" followed by three more digits. Matching a full
        // number by prefix must try longer values first. "+12645550100" starts with both "+1"
        // (held by "us" and "ca") and "+1264" (held by "ai"), and only the longer match leads to
        // one key.
        put("as", "+1684");  //  American Samoa (AS, ASM)
        put("ad", "+376");  //  Andorra (AD, AND)
        put("ao", "+244");  //  Angola (AO, AGO)
        put("ai", "+1264");  //  Anguilla (AI, AIA)
        // "+672" is also the value for "tf" and "nf", so it does not identify a single key.
        put("aq", "+672");  //  Antarctica (AQ, ATA)
        put("ag", "+1268");  //  Antigua And Barbuda (AG, ATG)
        put("ar", "+54");  //  Argentina (AR, ARG)
        put("am", "+374");  //  Armenia (AM, ARM)
        put("aw", "+297");  //  Aruba (AW, ABW)
        put("au", "+61");  //  Australia (AU, AUS)
        put("at", "+43");  //  Austria (AT, AUT)
        put("az", "+994");  //  Azerbaijan (AZ, AZE)
        put("bs", "+1242");  //  Bahamas (BS, BHS)
        put("bh", "+973");  //  Bahrain (BH, BHR)
        put("bd", "+880");  //  Bangladesh (BD, BGD)
        put("bb", "+1246");  //  Barbados (BB, BRB)
        put("by", "+375");  //  Belarus (BY, BLR)
        put("be", "+32");  //  Belgium (BE, BEL)
        put("bz", "+501");
        put("bj", "+229");
        put("bm", "+1441");
        put("bt", "+975");
        put("bo", "+591");
        put("ba", "+387");
        put("bw", "+267");
        // "+47" repeats for "no" and "sj", so a lookup from this value back to a key has three
        // candidates.
        put("bv", "+47");
        put("br", "+55");
        put("io", "+246");
        put("bn", "+673");
        put("bg", "+359");
        put("bf", "+226");
        put("bi", "+257");
        put("kh", "+855");
        put("cm", "+237");
        // "+1" is shared with "us". A reverse lookup from "+1" gets whichever of the two the
        // iteration reaches first, and HashMap does not define that order.
        put("ca", "+1");
        put("cv", "+238");
        put("ky", "+1345");
        put("cf", "+236");
        put("td", "+235");
        put("cl", "+56");
        put("cn", "+86");
        // Values vary in length, from two characters ("+0") up to six ("+61691"). Code that slices
        // or pads a prefix must not assume a fixed width.
        put("cx", "+6191");
        put("cc", "+61691");
        put("co", "+57");
        put("km", "+269");
        put("cg", "+242");
        put("cd", "+243");
        put("ck", "+682");
        put("cr", "+506");
        put("ci", "+225");
        put("hr", "+385");
        put("cu", "+53");
        put("cy", "+357");
        put("cz", "+420");
        put("dk", "+45");
        put("dj", "+253");
        put("dm", "+1767");
        put("do", "+1809");
        put("ec", "+593");
        put("eg", "+20");
        put("sv", "+503");
        put("gq", "+240");
        put("er", "+291");
        put("ee", "+372");
        put("et", "+251");
        put("fk", "+500");
        put("fo", "+298");
        put("fj", "+679");
        put("fi", "+358");
        put("fr", "+33");
        put("gf", "+594");
        put("pf", "+689");
        put("tf", "+672");
        put("ga", "+241");
        put("gm", "+220");
        put("ge", "+995");
        put("de", "+49");
        put("gh", "+233");
        put("gi", "+350");
        put("gr", "+30");
        put("gl", "+299");
        put("gd", "+1473");
        // "+590" is held by "gp", "bl" and "mf".
        put("gp", "+590");
        put("gu", "+1671");
        put("gt", "+502");
        put("gg", "+44");
        put("gn", "+224");
        put("gw", "+245");
        put("gy", "+592");
        put("ht", "+509");
        // "+0" is the value here and for "pn", "um" and "eh". Code that strips the "+" and parses
        // the rest gets 0 for all four keys.
        put("hm", "+0");
        put("va", "+39");
        put("hn", "+504");
        put("hk", "+852");
        put("hu", "+36");
        put("is", "+354");
        put("in", "+91");
        put("id", "+62");
        put("ir", "+98");
        put("iq", "+964");
        put("ie", "+353");
        put("im", "+44");
        put("il", "+972");
        put("it", "+39");
        put("jm", "+1876");
        put("jp", "+81");
        put("je", "+44");
        put("jo", "+962");
        // "kz" and "ru" both map to "+7", so even a longest-prefix match returns two keys for any
        // number starting with "+7".
        put("kz", "+7");
        put("ke", "+254");
        put("ki", "+686");
        put("kp", "+850");
        put("kr", "+82");
        put("kw", "+965");
        put("kg", "+996");
        put("la", "+856");
        put("lv", "+371");
        put("lb", "+961");
        put("ls", "+266");
        put("lr", "+231");
        put("ly", "+218");
        put("li", "+423");
        put("lt", "+370");
        put("lu", "+352");
        put("mo", "+853");
        put("mk", "+389");
        put("mg", "+261");
        put("mw", "+265");
        put("my", "+60");
        put("mv", "+960");
        put("ml", "+223");
        put("mt", "+356");
        put("mh", "+692");
        put("mq", "+596");
        put("mr", "+222");
        put("mu", "+230");
        // "+262" is shared with "re".
        put("yt", "+262");
        put("mx", "+52");
        put("fm", "+691");
        put("md", "+373");
        put("mc", "+377");
        put("mn", "+976");
        put("me", "+382");
        put("ms", "+1664");
        put("ma", "+212");
        put("mz", "+258");
        put("mm", "+95");
        put("na", "+264");
        put("nr", "+674");
        put("np", "+977");
        put("nl", "+31");
        put("an", "+599");
        put("nc", "+687");
        put("nz", "+64");
        put("ni", "+505");
        put("ne", "+227");
        put("ng", "+234");
        put("nu", "+683");
        put("nf", "+672");
        put("mp", "+1670");
        put("no", "+47");
        put("om", "+968");
        put("pk", "+92");
        put("pw", "+680");
        put("ps", "+970");
        put("pa", "+507");
        put("pg", "+675");
        put("py", "+595");
        put("pe", "+51");
        put("ph", "+63");
        put("pn", "+0");
        put("pl", "+48");
        put("pt", "+351");
        put("pr", "+1787");
        put("qa", "+974");
        put("re", "+262");
        put("ro", "+40");
        put("ru", "+7");
        put("rw", "+250");
        put("bl", "+590");
        put("sh", "+290");
        put("kn", "+1869");
        put("lc", "+1758");
        put("mf", "+590");
        put("pm", "+508");
        put("vc", "+1784");
        put("ws", "+685");
        put("sm", "+378");
        put("st", "+239");
        put("sa", "+966");
        put("sn", "+221");
        put("rs", "+381");
        put("sc", "+248");
        put("sl", "+232");
        put("sg", "+65");
        put("sk", "+421");
        put("si", "+386");
        put("sb", "+677");
        put("so", "+252");
        put("za", "+27");
        put("gs", "+500");
        put("es", "+34");
        put("lk", "+94");
        put("sd", "+249");
        put("sr", "+597");
        put("sj", "+47");
        put("sz", "+268");
        put("se", "+46");
        put("ch", "+41");
        put("sy", "+963");
        put("tw", "+886");
        put("tj", "+992");
        put("tz", "+255");
        put("th", "+66");
        put("tl", "+670");
        put("tg", "+228");
        put("tk", "+690");
        put("to", "+676");
        put("tt", "+1868");
        put("tn", "+216");
        put("tr", "+90");
        put("tm", "+993");
        put("tc", "+1649");
        put("tv", "+688");
        put("ug", "+256");
        put("ua", "+380");
        put("ae", "+971");
        // "+44" is shared by four keys in this table. A reverse lookup from "+44" cannot pick one
        // of them.
        put("gb", "+44");
        // Because "us" and "ca" share "+1", storing only the prefix loses which of the two keys
        // was chosen. Keep the key if that choice must be recovered.
        put("us", "+1");
        put("um", "+0");
        put("uy", "+598");
        put("uz", "+998");
        put("vu", "+678");
        put("ve", "+58");
        put("vn", "+84");
        put("vg", "+1284");
        put("vi", "+1340");
        put("wf", "+681");
        put("eh", "+0");
        put("ye", "+967");
        put("zm", "+260");
        put("zw", "+263");
    }};
}
