/*
 * Holds three integer ids tying a record id to a ptnote id and a weight id, with a getter and
 * setter for each; the constructor sets all three and nothing checks them.
 */
package com.solberix.tracker.container;

public class WeightItems {
	
	private int id;
	private int ptnoteId;
	private int weightId;

    public WeightItems(int id, int ptnoteId, int weightId) {
        this.id = id;
        this.ptnoteId = ptnoteId;
        this.weightId = weightId;
    }

    public int getId() {
        return id;
    }

    public int getPtnoteId() {
        return ptnoteId;
    }
    
    public int getWeightId() {
        return weightId;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setPtnoteId(int ptnoteId) {
        this.ptnoteId = ptnoteId;
    }
    
    public void setWeightId(int weightId) {
        this.weightId = weightId;
    }

}
