package cn.quavilix.messages.json;

import org.json.simple.JSONAware;
import org.json.simple.JSONObject;

/**
 * Serialized by hand with short keys id, tt, ph, num, url in fixed order; every value, number
 * included, is written as a quoted JSON string, e.g. 12 gives "num":"12".
 */
public final class MessageItem implements JSONAware {

    public String title = "-1";

    public int number = 0;

    public String url = "-1";

    public String msgId = "-1";
    
    /**
     * Defaults to empty, so an unset phone gives "ph":"" while the other unset strings give "-1".
     */
    public String phone = "";
    @Override
    public final String toJSONString() {
        StringBuffer sb = new StringBuffer();

        sb.append("{");

        sb.append("\"id\"");
        sb.append(":");
        sb.append("\"" + JSONObject.escape(msgId) + "\"");

        sb.append(",");
        sb.append("\"tt\"");
        sb.append(":");
        sb.append("\"" + JSONObject.escape(title) + "\"");

        sb.append(",");
        sb.append("\"ph\"");
        sb.append(":");
        sb.append("\"" + JSONObject.escape(phone) + "\"");

        sb.append(",");
        sb.append("\"num\"");
        sb.append(":");
        sb.append("\"" + JSONObject.escape("" + number) + "\"");

        sb.append(",");
        sb.append("\"url\"");
        sb.append(":");
        sb.append("\"" + JSONObject.escape(url) + "\"");

        sb.append("}");

        return sb.toString();
    }

    @Override
    public final String toString() {
        return toJSONString();
    }
}
