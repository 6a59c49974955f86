package org.valrimex.sync.activesync.wbxml.codepage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.valrimex.sync.wbxml.CodePageField;
import org.valrimex.sync.wbxml.CodePageLookup;

/**
 * Looks up the ActiveSync code page fields. The field enums register themselves while they
 * initialise, so a page is known once its enum has been used (its CodePage class does that);
 * this class's own set-up must therefore name no enum.
 */
public final class ActiveSyncCodePageLookup implements CodePageLookup {
    private static final Map<Integer, CodePageField> BY_TOKEN = new ConcurrentHashMap<>();
    private static final Map<String, CodePageField> BY_NAME = new ConcurrentHashMap<>();
    private static final ActiveSyncCodePageLookup INSTANCE = new ActiveSyncCodePageLookup();

    private ActiveSyncCodePageLookup() {
    }

    public static void add(CodePageField field) {
        BY_TOKEN.put(field.getNameSpaceIndex() << 8 | field.getToken(), field);
        BY_NAME.put(field.getNameSpaceIndex() + ":" + field.getFieldName(), field);
    }

    public static ActiveSyncCodePageLookup getInstance() {
        return INSTANCE;
    }

    @Override
    public CodePageField lookup(int codePage, int token) {
        return BY_TOKEN.get(codePage << 8 | token);
    }

    @Override
    public CodePageField lookup(int codePage, String name) {
        return BY_NAME.get(codePage + ":" + name);
    }
}
