/*
 * Holds one access entry: a row id, the package name of an app, and when it was last accessed.
 * AdendaDatabase creates one per logAccess call and deletes those older than 14 days.
 */
package sdk.adenda.data;

import java.io.Serializable;
import java.util.Date;

public class AccessRecord implements Serializable {

    private static final long serialVersionUID = 1L;
    
	private Long id;
	
	private String appPackage;
	
	private Date lastAccessed;

	public AccessRecord() {
	}

	public AccessRecord(Long id, String appPackage, Date lastAccessed) {
		this.id = id;
		this.appPackage = appPackage;
		this.lastAccessed = lastAccessed;
	}

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
    
    public String getAppPackage() {
        return appPackage;
    }

    public Date getLastAccessed() {
        return lastAccessed;
    }
}
