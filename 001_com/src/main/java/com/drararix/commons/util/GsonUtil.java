/*
 * Wraps two shared Gson instances for converting objects to and from JSON. One sees every field,
 * the other only fields marked with the Expose annotation. The type helper lets callers describe
 * generic targets such as List<T>, which fromJson4List relies on. The Try variants catch any
 * exception and return null, so a null result may mean either failed parsing or input Gson itself
 * maps to null.
 */
package com.drararix.commons.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

public class GsonUtil {

    /**
     * Built once and shared by every static method; Gson instances are immutable and can be used
     * from several threads.
     */
    public static final Gson gson = new GsonBuilder().create();

    /**
     * Skips any field lacking the Expose annotation, for both serializing and parsing.
     */
    public static final Gson exposeGson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    /**
     * Java erases generics at runtime, so this builds the type by hand: type(List.class,
     * User.class) describes List<User>, letting Gson build elements of that class.
     */
    public static ParameterizedType type(final Class raw, final Type... args) {
        return new ParameterizedType() {
            public Type getRawType() {
                return raw;
            }

            public Type[] getActualTypeArguments() {
                return args;
            }

            public Type getOwnerType() {
                // A null owner means the raw type is treated as a top-level class, not a nested
                // one.
                return null;
            }
        };
    }

    public static String toJson(Object src) {
        return gson.toJson(src);
    }

    public static <T> T fromJson(String json, Class<T> classOfT) {
        return gson.fromJson(json, classOfT);
    }

    public static <T> T fromJson(String json, Type typeOfT) {
        return gson.fromJson(json, typeOfT);
    }

    public static <T> List<T> fromJson4List(String json, Class<T> classOfT) {
        // Without the explicit element type, Gson would fill the list with its own maps, not
        // instances of classOfT.
        return gson.fromJson(json, type(List.class, classOfT));
    }

    /**
     * Any exception, including malformed JSON or a type mismatch, is swallowed and turned into
     * null.
     */
    public static <T> T fromJsonTry(String json, Class<T> classOfT) {
        try {
            return gson.fromJson(json, classOfT);
        } catch (Exception e) {
            return null;
        }
    }

    public static <T> T fromJsonTry(String json, Type typeOfT) {
        try {
            return gson.fromJson(json, typeOfT);
        } catch (Exception e) {
            return null;
        }
    }

    public static <T> List<T> fromJson4ListTry(String json, Class<T> classOfT) {
        try {
            return gson.fromJson(json, type(List.class, classOfT));
        } catch (Exception e) {
            return null;
        }
    }

    public static Gson getExposeGson() {
        return exposeGson;
    }

    public static String toJsonExpose(Object src) {
        return exposeGson.toJson(src);
    }

    /**
     * Despite its name, this parses json into classOfT using the expose-only instance.
     */
    public static <T> T toJsonExpose(String json, Class<T> classOfT) {
        return exposeGson.fromJson(json, classOfT);
    }

    public static <T> T fromJsonExpose(String json, Type typeOfT) {
        return exposeGson.fromJson(json, typeOfT);
    }

    public static <T> T fromJsonExposeTry(String json, Class<T> classOfT) {
        try {
            return exposeGson.fromJson(json, classOfT);
        } catch (Exception e) {
            return null;
        }
    }

    public static <T> T fromJsonExposeTry(String json, Type typeOfT) {
        try {
            return exposeGson.fromJson(json, typeOfT);
        } catch (Exception e) {
            return null;
        }
    }
}
