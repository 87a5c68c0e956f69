// Moved unchanged from src/main/java/app/ui/RulesResultCallback.java: the imports (lines 13, 15, 16) and switch case `default` of g(Object,Object) (lines 112-195), kotlin.text's DelimitedRangesSequence lambda (library internals; no caller constructs kind 2).
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
            default:
                // The text is obj and the start index is obj2. The result is (index, length) of
                // the earliest match, or null when nothing matches.
                List list = (List) this.activity;
                CharSequence charSequence = (CharSequence) obj;
                int intValue = ((Integer) obj2).intValue();
                g.e(charSequence, "$this$DelimitedRangesSequence");
                D2.c_2 match = null;
                // With a single string a plain index search is used. Because the size is 1, the
                // size checks inside never throw.
                if (list.size() == 1) {
                    int size = list.size();
                    if (size == 0) {
                        throw new NoSuchElementException("List is empty.");
                    }
                    if (size != 1) {
                        throw new IllegalArgumentException("List has more than one element.");
                    }
                    String str3 = (String) list.get(0);
                    int indexOf = Y2.e_2.d0(charSequence, str3, intValue, 4);
                    if (indexOf >= 0) {
                        match = new D2.c_2(Integer.valueOf(indexOf), str3);
                    }
                } else {
                    // A negative start index is clamped to 0.
                    if (intValue < 0) {
                        intValue = 0;
                    }
                    V2.a_2 intProgression = new V2.c_2(intValue, charSequence.length(), 1);
                    int last = intProgression.d;
                    // Walk the positions and stop at the first one where any of the strings matches
                    if (charSequence instanceof String) {
                        if (intValue <= last) {
                            while (true) {
                                String str5 = null;
                                Iterator it = list.iterator();
                                // At each position the strings are tried in list order, and the
                                // first that matches wins. For example, ["a","ab"] on "xab" from
                                // index 0 gives (1, 1), not (1, 2).
                                while (it.hasNext()) {
                                    String str4 = (String) it.next();
                                    if (Y2.m_2.X(0, intValue, str4.length(), str4, (String) charSequence, false)) {
                                        str5 = str4;
                                        break;
                                    }
                                }
                                if (str5 != null) {
                                    match = new D2.c_2(Integer.valueOf(intValue), str5);
                                    break;
                                } else if (intValue == last) {
                                    break;
                                } else {
                                    intValue++;
                                }
                            }
                        }
                    } else if (intValue <= last) {
                        while (true) {
                            String str7 = null;
                            Iterator it2 = list.iterator();
                            while (it2.hasNext()) {
                                String str6 = (String) it2.next();
                                if (Y2.e_2.g0(str6, 0, charSequence, intValue, str6.length(), false)) {
                                    str7 = str6;
                                    break;
                                }
                            }
                            if (str7 != null) {
                                match = new D2.c_2(Integer.valueOf(intValue), str7);
                                break;
                            } else if (intValue == last) {
                                break;
                            } else {
                                intValue++;
                            }
                        }
                    }
                }
                if (match != null) {
                    // The pair is (index, matched length). For example, "," found at 3 gives (3,
                    // 1).
                    return new D2.c_2(match.c, Integer.valueOf(((String) match.d).length()));
                }
                return null;
