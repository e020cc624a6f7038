/*
 * Nutz Dao entity mapped to workers_congress_session: plain fields with getters and setters, and
 * no logic.
 */
package io.v.nutz.workersCongress.model;

import java.io.Serializable;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;

@Table("workers_congress_session")
public class Session implements Serializable {

    @Name
    private String id;

    private String gdhJs;

    private Integer year;

    /**
     * Integer rather than int, so an empty column reads as null instead of 0.
     */
    private Integer startState;

    /**
     * Held as text; this class does no date parsing.
     */
    private String startTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getGdhJs() {
        return gdhJs;
    }

    public void setGdhJs(String gdhJs) {
        this.gdhJs = gdhJs;
    }

    public Integer getYear() {
        return year;
    }

    public void setYear(Integer year) {
        this.year = year;
    }

    public Integer getStartState() {
        return startState;
    }

    public void setStartState(Integer startState) {
        this.startState = startState;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }
}
