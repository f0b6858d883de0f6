/*
 * Holds one player's data within a room: a plain name plus JavaFX properties for a life cloth
 * count starting at 7 and three LRIG image strings that UI code can bind to.
 */
package open.batoru.core.rooms;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class RoomPlayerData {
    private String username;
    
    private final SimpleIntegerProperty countLC = new SimpleIntegerProperty(7);

    /**
     * Slots 0, 1 and 2 back the center, left assist and right assist getters, and the constructor
     * fills each one so those getters never return null.
     */
    private final StringProperty[] imageSetLRIG = new StringProperty[3];

    public RoomPlayerData() {
        for(int i = 0; i < imageSetLRIG.length; ++i) {
            imageSetLRIG[i] = new SimpleStringProperty();
        }
    }

    public void setPlayerName(String username) {
        this.username = username;
    }

    public String getPlayerName() {
        return username;
    }

    public SimpleIntegerProperty getLifeClothCountProperty() {
        return countLC;
    }
    
    public StringProperty getLRIGCenterImageProperty() {
        return imageSetLRIG[0];
    }

    public StringProperty getLRIGAssistLeftImageProperty() {
        return imageSetLRIG[1];
    }

    public StringProperty getLRIGAssistRightImageProperty() {
        return imageSetLRIG[2];
    }
}
