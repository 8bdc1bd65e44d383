package quanoria.app.beacon;

/** A beacon message with a link. */
public class LinkMessage {
    public String Title;
    public String Desc;
    public String Link;
}
