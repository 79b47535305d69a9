/*
 * Base for work run against an Engine; showError prints a failure's stack trace and shows its
 * message through Main.infoError.
 */
package unnamed;

import com.talvitec.engine.Engine;
import com.talvitec.gui.Main;

public abstract class EngineTask {
    
    public abstract void execute(Engine engine) throws Exception;
    
    public static void showError(Throwable error) {
        error.printStackTrace();
        Main.infoError.accepts(error.getMessage());
    }
}
