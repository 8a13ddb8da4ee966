/*
 * Holds one preference in typed form and converts it to and from the lines of the settings backup
 * file. ToString yields type,value and the caller puts the key and a comma in front; FromString
 * parses a whole key,type,value line back into the key, the tag and the matching value field.
 */
package lcf.clock.backup;

public class TypedPrefs {
    /**
     * Decides which of the value fields below is meaningful; the others keep whatever they held
     * before.
     */
    TypePref tp = TypePref.Null;
    long long_pref = 0;
    int int_pref = 0;
    float float_pref = 0;
    boolean bool_pref = false;
    String string_pref = "";

    String key_pref = "";


    /**
     * Example: Float with 1.5 gives float,1.5, and an unset tag gives the empty string.
     */
    public String ToString(){
        String s = "";
        if (tp == TypePref.Long)
            s = "long," + String.valueOf(long_pref);
        if (tp == TypePref.Integer)
            s = "int," + String.valueOf(int_pref);
        if (tp == TypePref.Float)
            s = "float," + String.valueOf(float_pref);
        if (tp == TypePref.Boolean)
            s = "boolean," + (bool_pref ? "true" : "false");
        if (tp == TypePref.String)
            s = "string," + string_pref;

        if (tp == TypePref.Null)
            s = "null,"; // пустой тип всё равно записываем с разделителем


        return s;
    }

    /**
     * The first comma ends the key and the second ends the tag, and the rest is the value, so
     * string values may contain commas: k,string,a,b gives key k, tag string and value a,b. An
     * unknown tag leaves tp Null. A line missing either comma throws from substring, and a
     * malformed number throws NumberFormatException.
     */
    public void FromString(String s){
        tp = TypePref.Null;
        int i0 = s.indexOf(",");
        key_pref = s.substring(0, i0);

        s = s.substring(i0 + 1);
        i0 = s.indexOf(",");
        String s0 = s.substring(0, i0);
        String s1 = s.substring(i0 + 1);

        if (s0.equals("long")){
            tp = TypePref.Long;
            long_pref = Long.valueOf(s1);
        }
        if (s0.equals("int")){
            tp = TypePref.Integer;
            int_pref = Integer.valueOf(s1);
        }
        if (s0.equals("float")){
            tp = TypePref.Float;
            float_pref = Float.valueOf(s1);
        }
        if (s0.equals("boolean")){
            tp = TypePref.Boolean;
            bool_pref = Boolean.valueOf(s1);
        }
        if (s0.equals("string")){
            tp = TypePref.String;
            string_pref = s1;
        }

    }

    enum TypePref {Long, Integer, Float, Boolean, String, Null};

}
