/*
 * A Vector of String that can also be filled by splitting one string on a delimiter character.
 */
package com.fenlatra.gestionventas.util;

import java.util.Vector;

public class StringVector extends Vector<String> {


	private static final long serialVersionUID = 1L;

	public StringVector() {
    }
    
    /**
     * Each delimiter closes a piece and the tail is always added: "a,,b" on ',' gives "a", "",
     * "b"; an empty string gives one empty element.
     */
    public StringVector(String stringToSplit, char delimiter){
        StringBuffer t = new StringBuffer(500);
        for (int i= 0; i < stringToSplit.length(); i++){
            char c= stringToSplit.charAt(i);
            if (c != delimiter){
                t.append(c);
            }
            else{
                this.addElement(t.toString());
                t= new StringBuffer(500);
            }
        }
        this.addElement(t.toString());
    }
}
