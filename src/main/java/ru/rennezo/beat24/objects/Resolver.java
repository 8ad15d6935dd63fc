/*
 * Person data, such as a message's author, mapped by Gson with its role held as an enum. Each Role
 * constant carries two codes: @SerializedName gives the text Gson reads and writes, and
 * @IntSerializedName gives an integer code. intValue, fromInt and getSerializeName find these
 * annotations by reflection on the enum's constant fields. Each of them prints every field it
 * inspects to standard output.
 */
package ru.rennezo.beat24.objects;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import hugo.weaving.DebugLog;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;

import ru.rennezo.beat24.annotations.IntSerializedName;

public class Resolver {

    @SerializedName("Id")
    public String id;

    @SerializedName("Avatar")
    public String avatarUrl;

    @SerializedName("Name")
    public String name;

    @SerializedName("LastName")
    public String lastName;

    @SerializedName("Role")
    public Role role;

    @SerializedName("CompanyTitle")
    public String companyTitle;

    /**
     * The integer codes are the single bits 1, 2, 4, 8, 32 and 64, with 16 unused, so fromInt(16)
     * falls back to ROBOT.
     */
    public enum Role {
        @SerializedName("Client")
        @IntSerializedName(1)
        CLIENT,
        @SerializedName("Accountant")
        @IntSerializedName(2)
        ACCOUNTANT,
        @SerializedName("Lawyer")
        @IntSerializedName(4)
        LAWYER,
        @SerializedName("Assistant")
        @IntSerializedName(8)
        ASSISTANT,
        @SerializedName("Robot")
        @IntSerializedName(32)
        ROBOT,
        @SerializedName("CEO")
        @IntSerializedName(64)
        CEO;

        public int intValue() {
            Class c = this.getClass();
            try {
                Field f = c.getField(name());
                Class t = f.getType();
                String name = f.getName();
                Annotation[] annotations = f.getDeclaredAnnotations();
                System.out.println("field: " + name + ", type: " + t);
                for (Annotation a : annotations) {
                    if (a instanceof IntSerializedName) {
                        return ((IntSerializedName) a).value();
                    }
                }
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
            return 0;
        }

        @NonNull
        @DebugLog
        public static Role fromInt(int value) {
            Class c = Role.class;
            Field[] fields = c.getDeclaredFields();
            for (Field f : fields) {
                Class t = f.getType();
                String name = f.getName();
                Annotation[] annotations = f.getDeclaredAnnotations();
                System.out.println("field: " + name + ", type: " + t);
                for (Annotation a : annotations) {
                    if (a instanceof IntSerializedName) {
                        if (((IntSerializedName) a).value() == value) {
                            return Role.valueOf(name);
                        }
                    }
                }
            }
            return ROBOT;
        }

        @Nullable
        public String getSerializeName() {
            Class c = this.getClass();
            try {
                Field f = c.getField(name());
                Class t = f.getType();
                String name = f.getName();
                Annotation[] annotations = f.getDeclaredAnnotations();
                System.out.println("field: " + name + ", type: " + t);
                for (Annotation a : annotations) {
                    if (a instanceof SerializedName) {
                        return ((SerializedName) a).value();
                    }
                }
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    public static Resolver fromJson(String json) {
        return new Gson().fromJson(json, Resolver.class);
    }
}
