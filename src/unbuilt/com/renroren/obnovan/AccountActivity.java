// Moved unchanged from src/main/java/com/renroren/obnovan/AccountActivity.java (lines 43-46): adds the tab listener through TabLayout's private selectedListeners list (library internals; replaced by the public tabs.addOnTabSelectedListener).
        ArrayList listeners = tabs.N;
        if (!listeners.contains(authViews)) {
            listeners.add(authViews);
        }
