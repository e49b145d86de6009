package rentator.noblegesture;

// Each element of this particular type contains the data of 1 element of personal history
class HistoryContextData {
    public String history_context_id;
    public String history_context_name;
    public String history_context_address;
    public String history_floor;
    public String history_floor_name;
    public String history_latitude;
    public String history_longitude;

    // Compares 2 elements by location, name, address and floor
    @Override
    public boolean equals(Object o_inp){
        // Casts without a type check, so a different class throws ClassCastException and null
        // throws NullPointerException; any null field also throws. Floor name and context id are
        // ignored.
        HistoryContextData inp = (HistoryContextData)o_inp;
        // Equal only when latitude, longitude, name, address and floor strings match exactly;
        // hashCode is not overridden, so hash-based collections won't treat equal elements as
        // duplicates.
        if(inp.history_latitude.compareTo(this.history_latitude) == 0 &&
                inp.history_longitude.compareTo(this.history_longitude) == 0  &&
                inp.history_context_name.compareTo(this.history_context_name) == 0 &&
                inp.history_context_address.compareTo(this.history_context_address) == 0 &&
                inp.history_floor.compareTo(this.history_floor) == 0){
            return true;
        }
        else{
            return false;
        }
    }
}
