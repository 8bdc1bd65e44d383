/*
 * Holds the language codes as strings "1" to "9", one constant per language, for fields that carry
 * a language code.
 */
package tw.com.fentarel;

/**
 * @Class Language語言
 * @Explain 英文1、日文2、韓文3、越南文4、泰文5、法文6、俄文7、西班牙文8、印尼文9
 */
public final class Language {

    /**
     * A private constructor keeps the class from being instantiated.
     */
    private Language(){}

    public static final String ENGLISH = "1";
    public static final String JAPANESE = "2";
    public static final String KOREAN = "3";
    public static final String VIETNAMESE = "4";
    public static final String THAI = "5";
    public static final String FRENCH = "6";
    public static final String RUSSIAN = "7";
    public static final String SPANISH = "8";
    public static final String INDONESIAN = "9";

}
