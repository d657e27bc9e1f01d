package sdk.adenda.data;

import java.io.Serializable;

/**
 * Holds the rotating index into the opt-ins. AdendaDatabase reads and updates only its first row.
 */
public class AppSequence implements Serializable {

    private static final long serialVersionUID = 1L;
    
	private Long id;
	
	private Integer activeAppIndex;

	public AppSequence() {
	}

	public AppSequence(Long id, Integer activeAppIndex) {
		this.id = id;
		this.activeAppIndex = activeAppIndex;
	}

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
    
    public Integer getActiveAppIndex() {
        return activeAppIndex;
    }

    public void setActiveAppIndex(Integer activeAppIndex) {
        this.activeAppIndex = activeAppIndex;
    }
}
