// Stand-in backend for the app's server and outside services: a JSON object with typed getters.
package com.obnomex.stubs.backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

final class Obj extends LinkedHashMap<String, Object> {

    static Obj of(Object... keyValues) {
        Obj o = new Obj();
        for (int k = 0; k + 1 < keyValues.length; k += 2) o.put((String) keyValues[k], keyValues[k + 1]);
        return o;
    }

    Obj with(String key, Object value) {
        put(key, value);
        return this;
    }

    String s(String key) {
        Object v = get(key);
        if (v == null) return null;
        if (v instanceof Number && ((Number) v).doubleValue() == Math.rint(((Number) v).doubleValue())) return String.valueOf(((Number) v).longValue());
        return v.toString();
    }

    int i(String key) {
        Object v = get(key);
        if (v instanceof Number) return ((Number) v).intValue();
        return Req.num(v == null ? null : v.toString(), 0);
    }

    double d(String key) {
        Object v = get(key);
        if (v instanceof Number) return ((Number) v).doubleValue();
        try {
            return v == null ? 0 : Double.parseDouble(v.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    boolean b(String key) {
        Object v = get(key);
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof Number) return ((Number) v).intValue() != 0;
        return v != null && (v.toString().equals("1") || v.toString().equalsIgnoreCase("true"));
    }

    Obj o(String key) {
        return (Obj) get(key);
    }

    @SuppressWarnings("unchecked")
    List<Object> l(String key) {
        Object v = get(key);
        if (v == null) {
            v = new ArrayList<Object>();
            put(key, v);
        }
        return (List<Object>) v;
    }

    /** The whole numbers of a list value. */
    List<Integer> ints(String key) {
        List<Integer> out = new ArrayList<Integer>();
        for (Object x : l(key)) out.add(((Number) x).intValue());
        return out;
    }

    /** The list value as objects. */
    List<Obj> objs(String key) {
        List<Obj> out = new ArrayList<Obj>();
        for (Object x : l(key)) out.add((Obj) x);
        return out;
    }
}
