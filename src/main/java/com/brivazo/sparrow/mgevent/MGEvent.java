package com.brivazo.sparrow.mgevent;

/**
 * Mogu App Event
 * 
 * 
 */
public class MGEvent {
	public static class MGEventID {
		public static final String UNZIP_DONE			= "00001";
		//To add more event !
	}
	
    /**
     * Event Name
     */
    public String name;
    
    /**
     * Constructor
     * @param _name Event Name
     */
    public MGEvent(String _name){
    	this.name = _name;
    }
    
    /**
     * MGEventCenter uses this string as the registry key, so events with the same name share one
     * handler list.
     */
    public String toString() {
    	StringBuilder buffer = new StringBuilder();
    	buffer.append("MGEvent");
    	buffer.append(" <name=").append(name);
    	buffer.append('>');
    	return buffer.toString();
    }
    
}
