package de.fraunhofer.fokus.fame.sand.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/*
"HttpList": {
        "HttpTransaction": [
            {
                "t": "2016-08-26T08:01:18.582Z",                                      // Timestamp (start of request)
                "tcpid": 0,                                                           // Number indexing sequence of HTTP-requests
                "actualurl": "4f06fcb4-1cce-4267-845f-c749630c232b",                  // http download url (after e.g. 3xx redirect is applied)
                "type": "manifest",                                                   // ContentType (init|media|manifest|icon|playerfile|other)
                "range": "",                                                          // value range requests (default value '')
                "trequest": "2016-08-26T08:01:18.587Z",                               // Timestamp (first byte is sent)
                "tresponse": "2016-08-26T08:01:18.593Z",                              // Timestamp (first byte is received)
                "responsecode": 200,                                                  // http responsecode (1xx informational,3xx redirection, 4xx client, 5xx server)
                "interval": 11,																										    // Interval of HTTP send requests during media playback
                "Trace":[]
            }
       ]
    }
 */
public class HttpList {
    /**
     * Written under "HttpTransaction" inside the "HttpList" object shown above. NON_EMPTY drops
     * that key when no transaction was recorded, so an empty list serializes as an empty object,
     * not an empty array.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @JsonProperty("HttpTransaction")
    public List<HttpTransaction> httpList = new ArrayList<HttpTransaction>();
}
