/*
 * Serializable holder for one name string, read back through Name().
 */
package hr.fenlenex.softlabmobile;

import java.io.Serializable;

public class ArhivRacunaParams implements Serializable {

    String _name = "";

    ArhivRacunaParams(String name){
        this._name = name;
    }

    public String Name(){
        return _name;
    }
}
