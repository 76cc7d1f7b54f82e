package com.brivazo.sparrow.mgevent;

/**
 * Mogu App Event Parameter
 */
public class MGEventParam {
	
    /**
     * Event Source
     */
    public Object src;
    /**
     * Event Data
     */
    public Object data;
    
    /**
     * MGEventParam Constructor
     * @param _src Event Source
     * @param _data Event Data
     */
    public MGEventParam(Object _src, Object _data){
        // Both values are stored unchecked, so src and data may be null.
        this.src = _src;
        this.data = _data;
    }
}
