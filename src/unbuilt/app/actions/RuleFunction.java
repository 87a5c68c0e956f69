// Moved unchanged from src/main/java/app/actions/RuleFunction.java (lines 59-65): case 6, androidx.activity's ActivityResultRegistry request-code generator (library internals; nobody constructs RuleFunction(6)).
            case 6:
                R2.g.e(input, "it");
                T2.a_2 defaultRandom = T2.e_2.c;
                // If nextInt(n) yields 0 to n-1, the result spans 65536 to 2147483647: the largest
                // draw, 2147418111, plus 65536 is exactly Integer.MAX_VALUE, so the sum never
                // wraps.
                return T2.e_2.c.a().nextInt(2147418112) + 65536;
