/*
 * Callback interface that hands over a JSONObject through wechatInfoObtained.
 */
package card.mugeda.com;

import org.json.JSONObject;

public interface WechatInfo {
        public void wechatInfoObtained(JSONObject json);
}
