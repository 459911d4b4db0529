/*
 * Holds one query request: its type, string extras and result callback, put together through the
 * nested Builder. The fields are final, but build hands over the Builder's own HashMap without
 * copying it. Extras added to the Builder after build therefore also show up in the params already
 * built.
 */
package com.fensatec.info;

import java.util.HashMap;
import java.util.Map;

public class QueryParams {
    private final Map<String, String> extraParams;
    private final QueryType type;
    private final IFNQueryInfoCallback<?> callback;

    private QueryParams(Builder builder) {
        extraParams = builder.extraParams;
        type = builder.type;
        callback = builder.callback;
    }


    public Map<String, String> getExtraParams() {
        return extraParams;
    }

    public QueryType getType() {
        return type;
    }

    public IFNQueryInfoCallback<?> getCallback() {
        return callback;
    }


    @Override
    public String toString() {
        return "QueryParams{" +
                "type=" + type +
                ", extraParams=" + extraParams +
                ", callback=" + callback +
                '}';
    }

    public static class Builder{
        /**
         * Created with the Builder, so built params never hold a null map; adding the same key
         * twice keeps only the last value.
         */
        private final Map<String, String> extraParams = new HashMap<>();
        private QueryType type;
        private IFNQueryInfoCallback<?> callback;

        public Builder addExtraParam(String key, String value){
            extraParams.put(key, value);
            return this;
        }

        public Builder setType(QueryType type) {
            this.type = type;
            return this;
        }

        /**
         * Optional. When it is left null, the locally answered queries in FNQueryInfoManager
         * return without reporting anything.
         */
        public Builder setSDKInfoCallback(IFNQueryInfoCallback<?> callback) {
            this.callback = callback;
            return this;
        }

        public QueryParams build(){
            return new QueryParams(this);
        }

    }

    /**
     * In FNQueryInfoManager the type is read only to build the unsupported-operation error
     * message.
     */
    public enum QueryType {
        GET_FB_FRIENDS,
        GET_ZONE_REGION,
        GET_GOOGLE_DMA,
        CHECK_MSG_CONTENT,

        GET_PUSH_INFO,
        AD_SOURCE_NAME,

        GET_SHARE_INFO,
        QUERY_INVITE_INFO,

        ;

    }

}
