// Moved unchanged from src/main/java/app/rules/AppUtils.java: the library-internal imports and members (GMS SafeParcelWriter, material, RecyclerView ScrollbarHelper, EdgeEffectCompat, androidx view-tree tags, merged abstract library methods) and the body of encodeQrCode (an inlined copy of zxing QRCodeWriter/Encoder), which now calls zxing's public QRCodeWriter.
import G0.v_2;
import L.E_2;
import L.Q_2;
import L.o_2;
import L1.d;
import L1.i_2;
import Q2.p_2;
import X1.r_2;
import androidx.activity.C_2;
import e0.J_2;
import e0.W_2;

    /**
     * A null value writes nothing at all, not even a header, so the reader sees the field as
     * absent. The other write* helpers follow the same rule.
     */
    public static void writeParcelable(Parcel parcel, int field, Parcelable val, int flags) {
        if (val == null) {
            return;
        }

        int start = AppUtils.beginObjectHeader(parcel, field);
        val.writeToParcel(parcel, flags);
        AppUtils.endObjectHeader(parcel, start);
    }

    public static int getThemeColor(Context ctx, int attr, int defaultColor) {
        TypedValue value = B0.f_2.E(ctx, attr);
        Integer color;
        if (value != null) {
            int resourceId = value.resourceId;
            // A resource reference is resolved through the context. Otherwise the raw data value
            // is used, and an unresolved attribute falls back to defaultColor.
            color = resourceId != 0 ? A.b_2.a(ctx, resourceId) : value.data;
        } else {
            color = null;
        }

        if (color != null) {
            return color;
        }

        return defaultColor;
    }

    public static int getAttrColor(View view, int attr) {
        Context context = view.getContext();
        TypedValue value = B0.f_2.G(attr, view.getContext(), view.getClass().getCanonicalName());
        int resourceId = value.resourceId;
        if (resourceId != 0) {
            return A.b_2.a(context, resourceId);
        }

        return value.data;
    }

    /**
     * On failure the completion is given B0.f_2.h(error), and the error is still rethrown to the
     * caller.
     */
    public static void runRequest(p_2 block, Z2.a_2 receiver, Z2.a_2 completion) {
        try {
            e3.a_2.g(H0.a_2.u(((K2.a_2) block).a(completion, receiver)), D2.i_2.a);
            return;
        } catch (Throwable error) {
            completion.i(B0.f_2.h(error));
            throw error;
        }
    }

    /**
     * Goes back to the 4-byte placeholder just before start, stores the payload length, and
     * returns to the end. Example: start 100 and end 132 write 32 at position 96.
     */
    public static void endObjectHeader(Parcel parcel, int start) {
        int end = parcel.dataPosition();
        parcel.setDataPosition(start - 4);
        parcel.writeInt(end - start);
        parcel.setDataPosition(end);
    }

    /**
     * Items are written with flags 0. writeParcelableArray, by contrast, passes the caller's flags
     * through.
     */
    public static void writeParcelableList(Parcel parcel, int field, List list) {
        if (list == null) {
            return;
        }

        int start = AppUtils.beginObjectHeader(parcel, field);
        int size = list.size();
        parcel.writeInt(size);
        for (int index = 0; index < size; index++) {
            Parcelable item = (Parcelable) list.get(index);
            if (item == null) {
                parcel.writeInt(0);
            } else {
                // The 1 written here is a placeholder that is overwritten with the item's byte
                // length. A null item is written as 0.
                int lengthPosition = parcel.dataPosition();
                parcel.writeInt(1);
                int itemStart = parcel.dataPosition();
                item.writeToParcel(parcel, 0);
                int itemEnd = parcel.dataPosition();
                parcel.setDataPosition(lengthPosition);
                parcel.writeInt(itemEnd - itemStart);
                parcel.setDataPosition(itemEnd);
            }
        }

        AppUtils.endObjectHeader(parcel, start);
    }

    public static void writeIBinder(Parcel parcel, int field, IBinder iBinder) {
        if (iBinder == null) {
            return;
        }

        int start = AppUtils.beginObjectHeader(parcel, field);
        parcel.writeStrongBinder(iBinder);
        AppUtils.endObjectHeader(parcel, start);
    }

    /**
     * Writes 0xFFFF in the high half with the field number in the low half, then a placeholder
     * length of 0. The returned position is the start of the payload, and endObjectHeader expects
     * exactly this.
     */
    public static int beginObjectHeader(Parcel parcel, int extraSize) {
        parcel.writeInt(65535 << 16 | extraSize);
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    public static void require(String message, boolean condition) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    public abstract void setItemState(int arg);

    public abstract void setEnabledState(boolean arg);

    public abstract View findViewAt(int arg);

    public abstract void setFlagState(boolean arg);

    public static void updateVerticalOffset(View child, L1.g drawable) {
        E1.a_2 elevationOverlay = drawable.c.b;
        if (elevationOverlay != null && elevationOverlay.a_3) {
            ViewParent parent = child.getParent();
            float elevation = 0f;
            // Elevations of all ancestor views are added up. The drawable is updated only when the
            // sum changed.
            for (; parent instanceof View; parent = parent.getParent()) {
                View view = (View) parent;
                WeakHashMap viewProperties = Q_2.a;
                elevation += E_2.i(view);
            }

            L1.f_2 state = drawable.c;
            if (state.l != elevation) {
                state.l = elevation;
                drawable.n();
            }
        }
    }

    public abstract void setTypefaceStyle(Typeface arg, boolean arg1);

    public abstract InputFilter[] applyInputFilters(InputFilter[] arg);

    public abstract boolean isFocusableState();

    public abstract boolean isAttachedState();

    public abstract TransformationMethod applyTransformation(TransformationMethod arg);

    public static void requireNonNull(Object obj, String message) {
        if (obj == null) {
            throw new NullPointerException(message);
        }
    }

    public abstract void onSwapItems(p.f_2 arg, p.f_2 arg1);

    public abstract boolean onValueChange(p.g arg, Object arg1, Object arg2);

    public abstract void onThreadBound(p.f_2 arg, Thread arg1);

    public abstract boolean onRangeChange(p.g arg, p.f_2 arg1, p.f_2 arg2);

    public abstract boolean onCompareChange(p.g arg, p.c_2 arg1, p.c_2 arg2);

    public static final void setLifecycleTag(View view, C_2 owner) {
        g.e(view, "<this>");
        view.setTag(2131231395, owner);
    }

    public static final void setSavedStateTag(View view, i0.e_2 owner) {
        g.e(view, "<this>");
        view.setTag(2131231396, owner);
    }

    public static int computeScrollOffset(W_2 state, androidx.emoji2.text.f_2 helper, View startChild, View endChild,
            J_2 layoutManager, boolean smoothScrollbarEnabled) {
        // Every result is 0 when v() or state.b() is 0, or when either child is null.
        if (layoutManager.v() != 0 && state.b() != 0 && startChild != null && endChild != null) {
            if (!smoothScrollbarEnabled) {
                // Without the smooth scrollbar this counts positions inclusively: children at 3
                // and 7 give 5.
                return Math.abs(J_2.H(startChild) - J_2.H(endChild)) + 1;
            }

            int extent = helper.b(endChild) - helper.e(startChild);
            return Math.min(helper.l(), extent);
        }

        return 0;
    }

    public static int computeScrollExtent(W_2 state, androidx.emoji2.text.f_2 helper, View startChild, View endChild,
            J_2 layoutManager, boolean smoothScrollbarEnabled, boolean reverseLayout) {
        if (layoutManager.v() != 0 && state.b() != 0 && startChild != null && endChild != null) {
            int minPosition = Math.min(J_2.H(startChild), J_2.H(endChild));
            int maxPosition = Math.max(J_2.H(startChild), J_2.H(endChild));
            int itemsBefore;
            // In reverse layout the count runs from the far end: with b() of 20 and a maximum of
            // 15, it is 4.
            if (reverseLayout) {
                itemsBefore = Math.max(0, state.b() - maxPosition - 1);
            } else {
                itemsBefore = Math.max(0, minPosition);
            }

            if (!smoothScrollbarEnabled) {
                return itemsBefore;
            }

            return Math.round(itemsBefore
                    * ((float) Math.abs(helper.b(endChild) - helper.e(startChild))
                            / (Math.abs(J_2.H(startChild) - J_2.H(endChild)) + 1))
                    + (helper.k() - helper.e(startChild)));
        }

        return 0;
    }

    public static int computeScrollRange(W_2 state, androidx.emoji2.text.f_2 helper, View startChild, View endChild,
            J_2 layoutManager, boolean smoothScrollbarEnabled) {
        if (layoutManager.v() != 0 && state.b() != 0 && startChild != null && endChild != null) {
            if (!smoothScrollbarEnabled) {
                return state.b();
            }

            // The average span per position times b(), truncated toward zero. Example: 300 across
            // 5 positions times 20 gives 1200.
            return (int) ((float) (helper.b(endChild) - helper.e(startChild))
                    / (Math.abs(J_2.H(startChild) - J_2.H(endChild)) + 1) * state.b());
        }

        return 0;
    }

    public static void setDrawableTint(Drawable drawable, int color) {
        D.a_2.g(drawable, color);
    }

    public static float getEdgeDistance(EdgeEffect edgeEffect) {
        // Before API 31 the distance is always reported as 0.
        if (Build.VERSION.SDK_INT >= 31) {
            return R.e_2.b(edgeEffect);
        }

        return 0f;
    }

    /**
     * Example: overlay alpha 200 with overlayAlpha 0.5 becomes alpha 100 before being combined
     * with backgroundColor.
     */
    public static int applyAlpha(int backgroundColor, int overlayColor, float overlayAlpha) {
        return C.a_2.c(C.a_2.e(overlayColor, Math.round(Color.alpha(overlayColor) * overlayAlpha)), backgroundColor);
    }

    /**
     * 0 returns false right away. Otherwise alpha is ignored and true means relative luminance
     * above 0.5. White scores 1.0, while grey 128 scores about 0.216 and returns false. The
     * thread-local array is overwritten as a side effect.
     */
    public static boolean isColorDark(int color) {
        if (color == 0) {
            return false;
        }

        ThreadLocal buffer = C.a_2.a;
        double[] xyz = (double[]) buffer.get();
        if (xyz == null) {
            xyz = new double[3];
            buffer.set(xyz);
        }

        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        if (xyz.length != 3) {
            throw new IllegalArgumentException("outXyz must have a length of 3.");
        }

        double redNorm = red / 255.0;
        double redLinear = redNorm < 0.04045 ? redNorm / 12.92 : Math.pow((redNorm + 0.055) / 1.055, 2.4);
        double greenNorm = green / 255.0;
        double greenLinear;
        if (greenNorm < 0.04045) {
            greenLinear = greenNorm / 12.92;
        } else {
            greenLinear = Math.pow((greenNorm + 0.055) / 1.055, 2.4);
        }

        double blueNorm = blue / 255.0;
        double blueLinear;
        if (blueNorm < 0.04045) {
            blueLinear = blueNorm / 12.92;
        } else {
            blueLinear = Math.pow((blueNorm + 0.055) / 1.055, 2.4);
        }

        xyz[0] = (0.1805 * blueLinear + (0.3576 * greenLinear + 0.4124 * redLinear)) * 100.0;
        double luminance = xyz[1] = (0.0722 * blueLinear + (0.7152 * greenLinear + 0.2126 * redLinear)) * 100.0;
        xyz[2] = (blueLinear * 0.9505 + (greenLinear * 0.1192 + redLinear * 0.0193)) * 100.0;
        return luminance / 100.0 > 0.5;
    }

    public static void writeString(Parcel parcel, int field, String val) {
        if (val == null) {
            return;
        }

        int start = AppUtils.beginObjectHeader(parcel, field);
        parcel.writeString(val);
        AppUtils.endObjectHeader(parcel, start);
    }

    public static void writeParcelableArray(Parcel parcel, int field, Parcelable[] val, int flags) {
        if (val == null) {
            return;
        }

        int start = AppUtils.beginObjectHeader(parcel, field);
        int length = val.length;
        parcel.writeInt(length);
        for (int index = 0; index < length; index++) {
            Parcelable item = val[index];
            if (item == null) {
                parcel.writeInt(0);
            } else {
                int lengthPosition = parcel.dataPosition();
                parcel.writeInt(1);
                int itemStart = parcel.dataPosition();
                item.writeToParcel(parcel, flags);
                int itemEnd = parcel.dataPosition();
                parcel.setDataPosition(lengthPosition);
                parcel.writeInt(itemEnd - itemStart);
                parcel.setDataPosition(itemEnd);
            }
        }

        AppUtils.endObjectHeader(parcel, start);
    }

    public static int clamp(int value, int min, int max) {
        if (value < min) {
            return min;
        }

        if (value > max) {
            return max;
        }

        return value;
    }

    public static final String readAll(Reader reader) throws IOException {
        StringWriter writer = new StringWriter();
        char[] buffer = new char[8192];
        // Reads until end of stream and leaves the reader open. Closing it is up to the caller.
        for (int read = reader.read(buffer); read >= 0; read = reader.read(buffer)) {
            writer.write(buffer, 0, read);
        }

        String text = writer.toString();
        g.d(text, "toString(...)");
        return text;
    }

    public static final void checkIndexRange(int toIndex, int size) {
        // Only the upper bound is checked. A negative toIndex passes.
        if (toIndex > size) {
            throw new IndexOutOfBoundsException("toIndex (" + toIndex + ") is greater than size (" + size + ").");
        }
    }

    public static void requireNonNegative(int arg) {
        if (arg < 0) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Packs val into the high 16 bits and field into the low 16. A field above 0xFFFF would spill
     * into val's bits.
     */
    public static void writeHeaderInt(Parcel parcel, int field, int val) {
        parcel.writeInt(val << 16 | field);
    }

    /**
     * Multiply, rotate left 15, multiply. The long products are cast to int, so only the low 32
     * bits are kept.
     */
    public static int hashInt(int value) {
        return (int) (Integer.rotateLeft((int) (value * -862048943L), 15) * 461845907L);
    }

    /**
     * 1 selects d. Every other family, 0 included, selects i_2.
     */
    public static H0.a_2 createCornerTreatment(int cornerFamily) {
        if (cornerFamily != 0) {
            if (cornerFamily != 1) {
                return new i_2();
            }
            return new d();
        }
        return new i_2();
    }

    public static float onEdgePull(EdgeEffect edgeEffect, float deltaDistance, float displacement) {
        // Before API 31 the requested delta is returned unchanged as the amount consumed.
        if (Build.VERSION.SDK_INT >= 31) {
            return R.e_2.c(edgeEffect, deltaDistance, displacement);
        }

        R.d.a(edgeEffect, deltaDistance, displacement);
        return deltaDistance;
    }

            int[] alphanumericTable = w2.b_2.a;
            if (contents.isEmpty()) {
                throw new IllegalArgumentException("Found empty contents");
            }
            if (width < 0 || height < 0) {
                String message = "Requested dimensions are too small: " + width + "x" + height;
                throw new IllegalArgumentException(message);
            }

            X1.e_2 errorCorrectionKey = X1.e_2.ERROR_CORRECTION;
            int ecLevel;
            if (hints.containsKey(errorCorrectionKey)) {
                String levelName = hints.get(errorCorrectionKey).toString();
                if (levelName == null) {
                    throw new NullPointerException("Name is null");
                }
                if (!levelName.equals("L")) {
                    if (levelName.equals("M")) {
                        ecLevel = 2;
                    } else if (levelName.equals("Q")) {
                        ecLevel = 3;
                    } else {
                        if (!levelName.equals("H")) {
                            String message = "No enum constant com.google.zxing.qrcode.decoder.ErrorCorrectionLevel."
                                    .concat(levelName);
                            throw new IllegalArgumentException(message);
                        }
                        ecLevel = 4;
                    }
                } else {
                    ecLevel = 1;
                }
            } else {
                ecLevel = 1;
            }

            X1.e_2 marginKey = X1.e_2.MARGIN;
            int margin;
            if (hints.containsKey(marginKey)) {
                margin = Integer.parseInt(hints.get(marginKey).toString());
            } else {
                margin = 4;
            }

            X1.e_2 charsetKey = X1.e_2.CHARACTER_SET;
            boolean hasCharset = hints.containsKey(charsetKey);
            String charset;
            if (hasCharset) {
                charset = hints.get(charsetKey).toString();
            } else {
                charset = "ISO-8859-1";
            }

            // Pick the most compact mode that can hold the contents
            boolean isShiftJis = "Shift_JIS".equals(charset);
            u2.d byteMode = u2.d.BYTE;
            u2.d mode;
            chooseMode: {
                notKanji: {
                    if (isShiftJis) {
                        byte[] bytes;
                        try {
                            bytes = contents.getBytes("Shift_JIS");
                        } catch (UnsupportedEncodingException error) {
                            break notKanji;
                        }
                        int length = bytes.length;
                        if (length % 2 == 0) {
                            for (int index = 0; index < length; index += 2) {
                                int lead = bytes[index] & 0xff;
                                if ((lead < 129 || lead > 159) && (lead < 224 || lead > 235)) {
                                    break notKanji;
                                }
                            }
                            mode = u2.d.KANJI;
                            break chooseMode;
                        }
                    }
                }
                int index = 0;
                int hasAlphanumeric = 0;
                int hasNumeric = 0;
                while (true) {
                    if (index < contents.length()) {
                        char ch = contents.charAt(index);
                        if (ch >= '0' && ch <= '9') {
                            hasNumeric = 1;
                            index++;
                            continue;
                        }
                        // Only characters below '`' are looked up in the table. Lower-case letters
                        // and anything above therefore force byte mode.
                        if ((ch < '`' ? alphanumericTable[ch] : -1) != -1) {
                            hasAlphanumeric = 1;
                            index++;
                            continue;
                        }
                    } else {
                        if (hasAlphanumeric != 0) {
                            mode = u2.d.ALPHANUMERIC;
                            break;
                        }
                        if (hasNumeric != 0) {
                            mode = u2.d.NUMERIC;
                            break;
                        }
                    }
                    mode = byteMode;
                    break;
                }
            }

            d2.a_2 headerBits = new d2.a_2();
            // The ECI header (indicator 7, then the charset's 8-bit value) is written only in byte
            // mode, and only when the caller named a charset. The ISO-8859-1 default never emits
            // one.
            if (mode == byteMode && hasCharset) {
                d2.d eci = (d2.d) d2.d.f.get(charset);
                if (eci != null) {
                    headerBits.b(7, 4);
                    headerBits.b(eci.c[0], 8);
                }
            }

            X1.e_2 gs1Key = X1.e_2.GS1_FORMAT;
            if (hints.containsKey(gs1Key) && Boolean.parseBoolean(hints.get(gs1Key).toString())) {
                headerBits.b(5, 4);
            }

            headerBits.b(mode.d, 4);
            d2.a_2 dataBits = new d2.a_2();
            int ordinal = mode.ordinal();
            // Ordinals 1, 2, 4 and 6 reach the numeric, alphanumeric, byte and kanji encoders
            // respectively. Any other mode is rejected.
            if (ordinal != 1) {
                if (ordinal != 2) {
                    if (ordinal != 4) {
                        if (ordinal != 6) {
                            String message = "Invalid mode: ".concat(String.valueOf(mode));
                            throw new r_2(message);
                        }
                        byte[] bytes;
                        try {
                            bytes = contents.getBytes("Shift_JIS");
                        } catch (UnsupportedEncodingException error) {
                            throw new r_2(error);
                        }
                        if (bytes.length % 2 != 0) {
                            throw new r_2("Kanji byte size not even");
                        }
                        int last = bytes.length - 1;
                        for (int index = 0; index < last; index += 2) {
                            int code = (bytes[index] & 0xff) << 8 | bytes[index + 1] & 0xff;
                            int offset = 33088;
                            int subtracted;
                            // Shift_JIS codes 0x8140–0x9FFC have 0x8140 subtracted, and
                            // 0xE040–0xEBBF have 0xC140 subtracted. The result is packed as
                            // high*192+low in 13 bits. Example: 0x935F becomes 0x121F, then
                            // 18*192+31 = 3487.
                            if (code < 33088 || code > 40956) {
                                if (code < 57408 || code > 60351) {
                                    subtracted = -1;
                                } else {
                                    offset = 49472;
                                    subtracted = code - offset;
                                }
                            } else {
                                subtracted = code - offset;
                            }
                            if (subtracted == -1) {
                                throw new r_2("Invalid byte sequence");
                            }
                            dataBits.b((subtracted >> 8) * 192 + (subtracted & 0xff), 13);
                        }
                    } else {
                        byte[] bytes;
                        try {
                            bytes = contents.getBytes(charset);
                        } catch (UnsupportedEncodingException error) {
                            throw new r_2(error);
                        }
                        for (byte value : bytes) {
                            dataBits.b(value, 8);
                        }
                    }
                } else {
                    int length = contents.length();
                    int index = 0;
                    while (index < length) {
                        char first = contents.charAt(index);
                        int firstCode;
                        if (first < '`') {
                            firstCode = alphanumericTable[first];
                        } else {
                            firstCode = -1;
                        }
                        if (firstCode == -1) {
                            throw new r_2();
                        }
                        int next = index + 1;
                        if (next < length) {
                            char second = contents.charAt(next);
                            int secondCode;
                            if (second < '`') {
                                secondCode = alphanumericTable[second];
                            } else {
                                secondCode = -1;
                            }
                            if (secondCode == -1) {
                                throw new r_2();
                            }
                            // Alphanumeric pairs pack as first*45+second in 11 bits. A trailing
                            // odd character takes 6 bits.
                            dataBits.b(firstCode * 45 + secondCode, 11);
                            index += 2;
                            continue;
                        }
                        dataBits.b(firstCode, 6);
                        index = next;
                    }
                }
            } else {
                int length = contents.length();
                int index = 0;
                while (index < length) {
                    // Digits go in groups of three as 10 bits ("123" stores 123). Two left over
                    // take 7 bits and one left over takes 4 bits.
                    int firstDigit = contents.charAt(index) - 48;
                    int third = index + 2;
                    if (third < length) {
                        dataBits.b((contents.charAt(index + 1) - 48) * 10 + firstDigit * 100 + (contents.charAt(third) - 48), 10);
                        index += 3;
                        continue;
                    }
                    if (++index < length) {
                        dataBits.b(firstDigit * 10 + (contents.charAt(index) - 48), 7);
                        index = third;
                        continue;
                    }
                    dataBits.b(firstDigit, 4);
                }
            }

            // Choose the smallest version that fits, unless one was requested
            X1.e_2 versionKey = X1.e_2.QR_VERSION;
            u2.f_2 version;
            // The width of the character-count field depends on the version. A size estimated with
            // version 1 picks a first candidate, and the bit count is recomputed for that
            // candidate before searching again. (bits+7)/8 rounds up to whole bytes: 100 bits need
            // 13.
            if (!hints.containsKey(versionKey)) {
                u2.f_2 provisional = u2.f_2.c(1);
                int headerSize = headerBits.d;
                int provisionalBits = mode.a(provisional) + headerSize + dataBits.d;
                int candidate = 1;
                findVersion: while (true) {
                    if (candidate > 40) {
                        throw new r_2("Data too big");
                    }
                    u2.f_2 candidateVersion = u2.f_2.c(candidate);
                    int totalCodewords = candidateVersion.d;
                    v_2 ecBlocks = candidateVersion.c[q.e_2.b(ecLevel)];
                    int ecPerBlock = ecBlocks.c;
                    o_2[] blockGroups = (o_2[]) ecBlocks.d;
                    int blockCount = 0;
                    for (o_2 group : blockGroups) {
                        blockCount += group.b;
                    }
                    if (totalCodewords - blockCount * ecPerBlock >= (provisionalBits + 7) / 8) {
                        int candidateHeaderSize = headerBits.d;
                        int bitsNeeded = mode.a(candidateVersion) + candidateHeaderSize + dataBits.d;
                        for (int number = 1; number <= 40; number++) {
                            version = u2.f_2.c(number);
                            int versionCodewords = version.d;
                            v_2 versionBlocks = version.c[q.e_2.b(ecLevel)];
                            int versionEcPerBlock = versionBlocks.c;
                            o_2[] versionGroups = (o_2[]) versionBlocks.d;
                            int versionBlockCount = 0;
                            for (o_2 group : versionGroups) {
                                versionBlockCount += group.b;
                            }
                            if (versionCodewords - versionBlockCount * versionEcPerBlock >= (bitsNeeded + 7) / 8) {
                                break findVersion;
                            }
                        }
                        throw new r_2("Data too big");
                    }
                    candidate++;
                }
            } else {
                // A requested version is used as given, and only checked for capacity. It is not
                // enlarged when the data does not fit.
                version = u2.f_2.c(Integer.parseInt(hints.get(versionKey).toString()));
                int headerSize = headerBits.d;
                int bitsNeeded = mode.a(version) + headerSize + dataBits.d;
                int totalCodewords = version.d;
                v_2 ecBlocks = version.c[q.e_2.b(ecLevel)];
                int ecPerBlock = ecBlocks.c;
                o_2[] blockGroups = (o_2[]) ecBlocks.d;
                int blockCount = 0;
                for (o_2 group : blockGroups) {
                    blockCount += group.b;
                }
                bitsNeeded += 7;
                if (!(totalCodewords - blockCount * ecPerBlock >= bitsNeeded / 8)) {
                    throw new r_2("Data too big for requested version");
                }
            }

            int totalBytes = version.d;
            d2.a_2 finalBits = new d2.a_2();
            int headerLength = headerBits.d;
            finalBits.c(headerLength);
            for (int index = 0; index < headerLength; index++) {
                finalBits.a(headerBits.d(index));
            }
            // Byte mode counts encoded bytes. The other modes count characters. The count must
            // stay below 2^countBits, so an 8-bit field allows at most 255.
            int numLetters;
            if (mode == byteMode) {
                numLetters = dataBits.g();
            } else {
                numLetters = contents.length();
            }
            int countBits = mode.a(version);
            int limit = 1 << countBits;
            if (numLetters >= limit) {
                limit--;
                String message = numLetters + " is bigger than " + limit;
                throw new r_2(message);
            }
            finalBits.b(numLetters, countBits);
            int dataLength = dataBits.d;
            finalBits.c(finalBits.d + dataLength);
            for (int index = 0; index < dataLength; index++) {
                finalBits.a(dataBits.d(index));
            }

            v_2 ecBlocks = version.c[q.e_2.b(ecLevel)];
            int ecPerBlock = ecBlocks.c;
            o_2[] blockGroups = (o_2[]) ecBlocks.d;
            int blockTotal = 0;
            for (o_2 group : blockGroups) {
                blockTotal += group.b;
            }
            int numDataBytes = totalBytes - blockTotal * ecPerBlock;
            int capacity = numDataBytes << 3;
            if (finalBits.d > capacity) {
                String message = "data bits cannot fit in the QR Code" + finalBits.d + " > " + capacity;
                throw new r_2(message);
            }
            // Terminator, byte alignment and pad bytes
            for (int index = 0; index < 4 && finalBits.d < capacity; index++) {
                finalBits.a(false);
            }
            int remainder = finalBits.d & 7;
            if (remainder > 0) {
                for (; remainder < 8; remainder++) {
                    finalBits.a(false);
                }
            }
            int paddingBytes = numDataBytes - finalBits.g();
            for (int index = 0; index < paddingBytes; index++) {
                finalBits.b((index & 1) == 0 ? 236 : 17, 8);
            }
            if (finalBits.d != capacity) {
                throw new r_2("Bits size does not equal capacity");
            }

            int numBlocks = 0;
            for (o_2 group : blockGroups) {
                numBlocks += group.b;
            }
            if (finalBits.g() != numDataBytes) {
                throw new r_2("Number of bits and data bytes does not match");
            }

            // Split data into blocks and add Reed-Solomon error correction to each
            ArrayList blocks = new ArrayList<>(numBlocks);
            int blockId = 0;
            int dataOffset = 0;
            int maxDataBytes = 0;
            int maxEcBytes = 0;
            while (blockId < numBlocks) {
                int[] dataBytesInBlock = new int[1];
                int[] ecBytesInBlock = new int[1];
                if (blockId >= numBlocks) {
                    throw new r_2("Block ID too large");
                }
                // Blocks in the second group carry one extra data byte. Both groups must have the
                // same EC byte count. Example: 134 total bytes, 4 blocks and 62 data bytes give
                // two blocks of 15+18 and two of 16+18.
                int groupTwoBlocks = totalBytes % numBlocks;
                int groupOneBlocks = numBlocks - groupTwoBlocks;
                int groupOneTotal = totalBytes / numBlocks;
                int groupOneData = numDataBytes / numBlocks;
                int groupTwoData = groupOneData + 1;
                int groupOneEc = groupOneTotal - groupOneData;
                int groupTwoEc = groupOneTotal + 1 - groupTwoData;
                if (groupOneEc != groupTwoEc) {
                    throw new r_2("EC bytes mismatch");
                }
                if (numBlocks != groupOneBlocks + groupTwoBlocks) {
                    throw new r_2("RS blocks mismatch");
                }
                if (totalBytes != (groupTwoData + groupTwoEc) * groupTwoBlocks + (groupOneData + groupOneEc) * groupOneBlocks) {
                    throw new r_2("Total bytes mismatch");
                }
                if (blockId < groupOneBlocks) {
                    dataBytesInBlock[0] = groupOneData;
                    ecBytesInBlock[0] = groupOneEc;
                } else {
                    dataBytesInBlock[0] = groupTwoData;
                    ecBytesInBlock[0] = groupTwoEc;
                }
                int dataSize = dataBytesInBlock[0];
                byte[] dataBytes = new byte[dataSize];
                // Data bytes are taken from the padded bit stream MSB first, continuing where the
                // previous block stopped.
                int bitOffset = dataOffset << 3;
                for (int index = 0; index < dataSize; index++) {
                    int value = 0;
                    for (int bit = 0; bit < 8; bit++) {
                        if (finalBits.d(bitOffset)) {
                            value = 1 << 7 - bit | value;
                        }
                        bitOffset++;
                    }
                    dataBytes[index] = (byte) value;
                }
                int ecSize = ecBytesInBlock[0];
                int totalSize = dataSize + ecSize;
                int[] toEncode = new int[totalSize];
                for (int index = 0; index < dataSize; index++) {
                    toEncode[index] = dataBytes[index] & 0xff;
                }
                f2.a_2 field = f2.a_2.l;
                ArrayList generators = new ArrayList<>();
                int[] one = {1};
                generators.add(new f2.b_2(field, one));
                if (ecSize == 0) {
                    throw new IllegalArgumentException("No error correction bytes");
                }
                int dataCount = totalSize - ecSize;
                if (dataCount <= 0) {
                    throw new IllegalArgumentException("No data bytes provided");
                }
                // Generator polynomials are built up one degree at a time from the constant 1, up
                // to degree ecSize. The list is local, so they are rebuilt for every block.
                if (ecSize >= generators.size()) {
                    f2.b_2 lastGenerator = (f2.b_2) generators.get(generators.size() - 1);
                    for (int degree = generators.size(); degree <= ecSize; degree++) {
                        int[] coefficients = new int[2];
                        coefficients[0] = 1;
                        int exponent = degree - 1 + field.g;
                        coefficients[1] = field.a[exponent];
                        lastGenerator = lastGenerator.g(new f2.b_2(field, coefficients));
                        generators.add(lastGenerator);
                    }
                }
                f2.b_2 generator = (f2.b_2) generators.get(ecSize);
                int[] infoCoefficients = new int[dataCount];
                System.arraycopy(toEncode, 0, infoCoefficients, 0, dataCount);
                if (dataCount == 0) {
                    throw new IllegalArgumentException();
                }
                // Leading zero coefficients are stripped before division. All-zero data collapses
                // to the single coefficient 0.
                if (dataCount > 1 && infoCoefficients[0] == 0) {
                    int firstNonZero;
                    for (firstNonZero = 1; firstNonZero < dataCount && infoCoefficients[firstNonZero] == 0; firstNonZero++) {}
                    if (firstNonZero == dataCount) {
                        infoCoefficients = new int[]{0};
                    } else {
                        int trimmedLength = dataCount - firstNonZero;
                        int[] trimmed = new int[trimmedLength];
                        System.arraycopy(infoCoefficients, firstNonZero, trimmed, 0, trimmedLength);
                        infoCoefficients = trimmed;
                    }
                }
                if (ecSize < 0) {
                    throw new IllegalArgumentException();
                }
                int infoLength = infoCoefficients.length;
                // The data is widened by ecSize trailing zero coefficients. Dividing it by the
                // generator leaves the EC bytes as the remainder.
                int[] shifted = new int[infoLength + ecSize];
                for (int index = 0; index < infoLength; index++) {
                    shifted[index] = field.c(infoCoefficients[index], 1);
                }
                f2.b_2 remainderPoly = new f2.b_2(field, shifted);
                if (!field.equals(generator.a)) {
                    throw new IllegalArgumentException("GenericGFPolys do not have same GenericGF field");
                }
                if (generator.e()) {
                    throw new IllegalArgumentException("Divide by 0");
                }
                f2.b_2 quotient = field.c;
                int inverseLeading = field.b(generator.c(generator.d()));
                f2.b_2 term;
                for (; remainderPoly.d() >= generator.d() && !remainderPoly.e(); remainderPoly = remainderPoly.a(term)) {
                    int degreeDifference = remainderPoly.d() - generator.d();
                    int scale = field.c(remainderPoly.c(remainderPoly.d()), inverseLeading);
                    term = generator.h(degreeDifference, scale);
                    quotient = quotient.a(field.a(degreeDifference, scale));
                }
                int[] remainderCoefficients = (new f2.b_2[]{quotient, remainderPoly})[1].b;
                // A remainder shorter than ecSize is left-padded with zeros so that the EC bytes
                // always fill exactly ecSize slots.
                int padding = ecSize - remainderCoefficients.length;
                for (int index = 0; index < padding; index++) {
                    toEncode[dataCount + index] = 0;
                }
                System.arraycopy(remainderCoefficients, 0, toEncode, dataCount + padding, remainderCoefficients.length);
                byte[] ecBytes = new byte[ecSize];
                for (int index = 0; index < ecSize; index++) {
                    ecBytes[index] = (byte) toEncode[dataSize + index];
                }
                blocks.add(new w2.a_2(dataBytes, ecBytes));
                maxDataBytes = Math.max(maxDataBytes, dataSize);
                maxEcBytes = Math.max(maxEcBytes, ecSize);
                dataOffset += dataBytesInBlock[0];
                blockId++;
            }
            if (numDataBytes != dataOffset) {
                throw new r_2("Data bytes does not match offset");
            }

            // Interleave data bytes, then error correction bytes
            d2.a_2 interleaved = new d2.a_2();
            // The output takes byte i of every block in turn, then EC byte i of every block.
            // Shorter blocks are skipped at positions they do not have, and the total must come
            // back to totalBytes.
            for (int position = 0; position < maxDataBytes; position++) {
                int size = blocks.size();
                int index = 0;
                while (index < size) {
                    Object block = blocks.get(index);
                    index++;
                    byte[] data = ((w2.a_2) block).a;
                    if (position < data.length) {
                        interleaved.b(data[position], 8);
                    }
                }
            }
            for (int position = 0; position < maxEcBytes; position++) {
                int size = blocks.size();
                int index = 0;
                while (index < size) {
                    Object block = blocks.get(index);
                    index++;
                    byte[] ec = ((w2.a_2) block).b;
                    if (position < ec.length) {
                        interleaved.b(ec[position], 8);
                    }
                }
            }
            if (totalBytes != interleaved.g()) {
                String message = "Interleaving error: " + totalBytes + " and " + interleaved.g() + " differ.";
                throw new r_2(message);
            }

            // The side length is 4 modules per version step plus 17, giving 21 when version.a is
            // 1.
            int dimension = version.a * 4 + 17;
            G0.f_2 matrix = new G0.f_2(dimension, dimension);
            int matrixHeight = matrix.c;
            int matrixWidth = matrix.b;
            X1.e_2 maskKey = X1.e_2.QR_MASK_PATTERN;
            int maskPattern;
            if (hints.containsKey(maskKey)) {
                maskPattern = Integer.parseInt(hints.get(maskKey).toString());
                // A mask hint outside 0..7 is ignored, and the automatic search runs instead.
                if (!(maskPattern >= 0 && maskPattern < 8)) {
                    maskPattern = -1;
                }
            } else {
                maskPattern = -1;
            }
            if (maskPattern == -1) {
                // Try every mask and keep the one with the lowest penalty
                int minPenalty = Integer.MAX_VALUE;
                maskPattern = -1;
                // The penalty adds up the run scores from w2.b_2.a in both directions, 3 per
                // uniform 2x2 square, and 40 per 1011101 pattern with four light cells on one
                // side. Each full 10% step of the dark-module share away from 50% adds another 10.
                // The strict < keeps the lowest mask number on ties.
                for (int candidateMask = 0; candidateMask < 8; candidateMask++) {
                    w2.b_2.b(interleaved, ecLevel, version, candidateMask, matrix);
                    int horizontalRuns = w2.b_2.a(matrix, true);
                    int runPenalty = w2.b_2.a(matrix, false) + horizontalRuns;
                    byte[][] cells = (byte[][]) matrix.d;
                    int sameBlocks = 0;
                    for (int y = 0; y < matrixHeight - 1; y++) {
                        byte[] row = cells[y];
                        int nextX;
                        for (int x = 0; x < matrixWidth - 1; x = nextX) {
                            byte value = row[x];
                            nextX = x + 1;
                            if (value == row[nextX]) {
                                byte[] nextRow = cells[y + 1];
                                if (value == nextRow[x] && value == nextRow[nextX]) {
                                    sameBlocks++;
                                }
                            }
                        }
                    }
                    int blockPenalty = sameBlocks * 3 + runPenalty;
                    int finderPatterns = 0;
                    for (int y = 0; y < matrixHeight; y++) {
                        for (int x = 0; x < matrixWidth; x++) {
                            byte[] row = cells[y];
                            int endX = x + 6;
                            if (endX < matrixWidth && (row[x] == 1 && row[x + 1] == 0 && row[x + 2] == 1 && row[x + 3] == 1
                                    && row[x + 4] == 1 && row[x + 5] == 0 && row[endX] == 1)) {
                                // A horizontal pattern counts when the four cells before it are
                                // light or off the edge. Failing that, it counts when the four
                                // cells after it are.
                                int from = Math.max(x - 4, 0);
                                int to = Math.min(x, row.length);
                                int lightBefore;
                                while (true) {
                                    if (from >= to) {
                                        lightBefore = 1;
                                        break;
                                    }
                                    if (row[from] == 1) {
                                        lightBefore = 0;
                                        break;
                                    }
                                    from++;
                                }
                                if (lightBefore == 0) {
                                    int fromAfter = Math.max(x + 7, 0);
                                    int toAfter = Math.min(x + 11, row.length);
                                    int lightAfter;
                                    while (true) {
                                        if (fromAfter >= toAfter) {
                                            lightAfter = 1;
                                            break;
                                        }
                                        if (row[fromAfter] == 1) {
                                            lightAfter = 0;
                                            break;
                                        }
                                        fromAfter++;
                                    }
                                    if (lightAfter != 0) {
                                        finderPatterns++;
                                    }
                                } else {
                                    finderPatterns++;
                                }
                            }
                            int endY = y + 6;
                            if (endY < matrixHeight && cells[y][x] == 1 && cells[y + 1][x] == 0 && cells[y + 2][x] == 1
                                    && cells[y + 3][x] == 1 && cells[y + 4][x] == 1 && cells[y + 5][x] == 0
                                    && cells[endY][x] == 1) {
                                // The vertical check follows the same rule as the horizontal one:
                                // light cells above, else light cells below.
                                int from = Math.max(y - 4, 0);
                                int to = Math.min(y, cells.length);
                                int lightAbove;
                                while (true) {
                                    if (from >= to) {
                                        lightAbove = 1;
                                        break;
                                    }
                                    if (cells[from][x] == 1) {
                                        lightAbove = 0;
                                        break;
                                    }
                                    from++;
                                }
                                if (lightAbove == 0) {
                                    int fromBelow = Math.max(y + 7, 0);
                                    int toBelow = Math.min(y + 11, cells.length);
                                    int lightBelow;
                                    while (true) {
                                        if (fromBelow >= toBelow) {
                                            lightBelow = 1;
                                            break;
                                        }
                                        if (cells[fromBelow][x] == 1) {
                                            lightBelow = 0;
                                            break;
                                        }
                                        fromBelow++;
                                    }
                                    if (lightBelow == 0) {
                                        continue;
                                    }
                                }
                                finderPatterns++;
                            }
                        }
                    }
                    int finderPenalty = finderPatterns * 40 + blockPenalty;
                    int darkCells = 0;
                    for (int y = 0; y < matrixHeight; y++) {
                        byte[] row = cells[y];
                        for (int x = 0; x < matrixWidth; x++) {
                            if (row[x] == 1) {
                                darkCells++;
                            }
                        }
                    }
                    int cellCount = matrixHeight * matrixWidth;
                    // Example: 441 cells with 260 dark gives |520-441|*10/441 = 1, which times 10
                    // adds 10.
                    int totalPenalty = Math.abs((darkCells << 1) - cellCount) * 10 / cellCount * 10 + finderPenalty;
                    if (totalPenalty < minPenalty) {
                        minPenalty = totalPenalty;
                        maskPattern = candidateMask;
                    }
                }
            }
            // The matrix is rebuilt with the chosen mask, because the search loop leaves the last
            // mask tried in it.
            w2.b_2.b(interleaved, ecLevel, version, maskPattern, matrix);

            // Scale the matrix into the output, centred with the quiet zone
            int quietZone = margin << 1;
            int paddedWidth = matrixWidth + quietZone;
            int paddedHeight = quietZone + matrixHeight;
            // A requested size smaller than the padded matrix is raised to it, so a width of 0
            // yields one pixel per module.
            int outputWidth = Math.max(width, paddedWidth);
            int outputHeight = Math.max(height, paddedHeight);
            int multiple = Math.min(outputWidth / paddedWidth, outputHeight / paddedHeight);
            int leftPadding = (outputWidth - matrixWidth * multiple) / 2;
            int topPadding = (outputHeight - matrixHeight * multiple) / 2;
            b_2 output = new b_2(outputWidth, outputHeight);
            int inputY = 0;
            while (inputY < matrixHeight) {
                int outputX = leftPadding;
                int inputX = 0;
                while (inputX < matrixWidth) {
                    if (matrix.b(inputX, inputY) == 1) {
                        output.g(outputX, topPadding, multiple, multiple);
                    }
                    inputX++;
                    outputX += multiple;
                }
                inputY++;
                topPadding += multiple;
            }
            return output;
