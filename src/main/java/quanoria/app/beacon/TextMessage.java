package quanoria.app.beacon;

/** A beacon text message. */
public class TextMessage {
    public String Title;
    public String Desc;
}
