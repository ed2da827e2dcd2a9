package de.fraunhofer.fokus.fame.sand.model;

/**
 * downlink stays -1 when unset. rtt is kept as a string though the sample below shows a number.
 */
public class Network extends BaseMetric {
    /*{
        "t": "2016-08-26T13:00:45.032Z",               //Timestamp 
        "downlink": 45,                                //in Kb/s, Downlink value
        "connectiontype": "4g",                        //The ConnectionType enum of the Network Information API.
        "effectivetype": "slow-2g",                    //The EffectiveConnectionType enum of the Network Information API.
        "rtt": 45454                                   //in msec, The Round Trip Time of the Network Information API.
        }*/
    public double downlink = -1;
    public String connectiontype;
    public String effectivetype;
    public String rtt;

    public Network(long t, long ts) {
        super(t, ts);
    }
}
