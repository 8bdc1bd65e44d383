package tw.com.fentarel;

import java.util.Date;
import java.util.List;

/**
 * Callbacks for FentaRel operations, one per result kind; failures arrive through onError.
 */
public interface FentaRelListener {
    void onGetTranslatorList(List<Translator> translatorList);
    void onLogin(User user);
    void onGetTokenAndSession(TokenAndSession tokenAndSession);
    void onStartToTalk(TalkConnection talkConnection);
    void onStopTalking(TalkConnection talkConnection, String language, Date startTime, Date endTime, int duration);
    void onRate(int rate);
    void onError(FentaRelException exception);
}
