/*
 * Plain holder that links its own int id to a ptnote id and a remark id. All three are set in the
 * constructor and exposed through getters and setters.
 */
package com.solberix.tracker.container;

public class RemarkItems {
    private int id;
    private int ptnoteId;
    private int remarkId;


    public RemarkItems(int id, int ptnoteId, int remarkId) {
        this.id=id;
        this.ptnoteId=ptnoteId;
        this.remarkId=remarkId;
    }

    public int getId() {
        return id;
    }

    public int getPtnoteId() {
        return ptnoteId;
    }

    public int getRemarkId() {
        return remarkId;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setPtnoteId(int ptnoteId) {
        this.ptnoteId = ptnoteId;
    }

    public void setRemarkId(int remarkId) {
        this.remarkId = remarkId;
    }
}
