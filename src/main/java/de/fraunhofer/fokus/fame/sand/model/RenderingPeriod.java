package de.fraunhofer.fokus.fame.sand.model;

/*	Render Period Json Object
   "start": "35840",
   "mstart": "2016-08-26T08:01:54.767Z",
   "duration": "3840",
   "stopreason": "paused",
   "representationid": "745b217f-3dba-483e-90ab-1f658487fd0d",
   "playbackspeed": "1",
   "representationbandwidth": "889927",
   "subreplevel": "-1"
*/
public class RenderingPeriod {
    /**
     * Every value is a string, numbers included, matching the quoted sample above. This type does
     * not extend BaseMetric.
     */
    public String start;
    public String mstart;
    public String duration;
    public String stopreason;
    public String playbackspeed;
    public String representationid;
    public String representationbandwidth;
    public String subreplevel;
}
