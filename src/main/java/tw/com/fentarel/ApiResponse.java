package tw.com.fentarel;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ApiResponse 是對 FentaRel API 的 response 的抽象，包含取得狀態、取得訊息、取得資源的介面
 *
 * 取得單一資源使用 {@link #getResult(Class)}
 * 取得全部資源使用 {@link #getResultList(Class)}
 * 取得物件資源使用 {@link #getObject(String, Class)}
 */
@SuppressWarnings("ALL")
class ApiResponse<R> extends HashMap<String, Object> {
    private final Gson gson = new Gson();

    /**
     * 回傳狀態結果，參考 {@link tw.com.fentarel.ApiResponse.Status}
     *
     * @return 回傳狀態
     */
    int getStatus() {
        // The status arrives as a string and is parsed, so a non-numeric value throws
        // NumberFormatException.
        String status = (String) get("status");
        return Integer.valueOf(status);
    }

    /**
     * 回傳訊息
     *
     * @return 回傳訊息
     */
    String getMessage() {
        Map results = (Map) get("results");
        return (String) results.get("message");
    }

    /**
     * 取得資源包含的單筆資訊，如果資源有多筆，將取得第一筆資訊
     *
     * @param clazz 要轉換的類別
     * @return 回傳資訊
     */
    R getResult(Class<R> clazz) {
        int records = getRecords();
        // No records gives null rather than an exception.
        if (records == 0) {
            return null;
        }
        return getResult(0, clazz);
    }

    /**
     * 取得資源包含的所有資訊，如果資源有多筆，將依序放入 List 中
     *
     * @param clazz 要轉換的類別
     * @return 轉換為 List 的回傳資訊
     */
    List<R> getResultList(Class<R> clazz) {
        int records = getRecords();
        List<R> resultList = new ArrayList<>();
        for (int index = 0; index < records; index++) {
            R result = getResult(index, clazz);
            resultList.add(result);
        }
        return resultList;
    }

    private int getRecords() {
        // Gson reads untyped JSON numbers into Double, hence the cast. A missing "records" counts
        // as zero.
        Double records = (Double) get("records");
        return records == null ? 0 : records.intValue();
    }

    /*
     * 將依據筆數 index 轉換傳回來的 json 對應為傳進來類別 class 的資訊
     */
    private R getResult(int index, Class<R> resultClass) {
        Object resultsObject = get("results");
        // "results" may be an object keyed by index strings ("0", "1", ...) or a JSON array. Both
        // shapes are read by position.
        Object resultElement = (resultsObject instanceof Map)
                ? ((Map<String, Object>) resultsObject).get(String.valueOf(index))
                : ((List<Object>) resultsObject).get(index);
        // Round-trips the untyped map through a JSON tree so Gson can bind it to the requested
        // class.
        JsonObject jsonObject = gson.toJsonTree(resultElement).getAsJsonObject();
        return gson.fromJson(jsonObject, resultClass);
    }

    /**
     * 從資源中取得一個 json 內的物件，將內容物轉換為傳進來類別 class 資訊
     *
     * @param key   回傳訊息中的 key
     * @param clazz 要轉換的類別
     * @param <T>   要轉換的類別及回傳型態
     * @return 回傳的 object
     */
    <T> T getObject(String key, Class<T> clazz) {
        // Reads a named object nested inside "results", such as "RentCard" after login.
        Map<String, Object> results = (Map<String, Object>) get("results");
        Map<String, Object> object = (Map<String, Object>) results.get(key);
        JsonObject jsonObject = gson.toJsonTree(object).getAsJsonObject();
        return gson.fromJson(jsonObject, clazz);
    }

    /*
     * <p>定義回傳狀態種類</p>
     * <ul>
     * <li> 200  狀態正確 </li>
     * </ul>
     */
    static final class Status {
        static int OK;

        static {
            // getStatus results are compared against this value. Anything else is treated as an
            // error.
            OK = 200;
        }
    }
}
