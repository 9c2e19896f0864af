/*
 * Web action factory registered under 'exportlog' that serves the mailbox log as a file download.
 * createAction matches the action name case-insensitively and returns null for any other name.
 * ExportMailboxLogAction builds a LogExport.ResponseAxion whose path comes from the
 * applicationMetaData bean's domain; doAction then copies that file into the response.
 */
package jetbrains.youtrack.mailbox.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.io.IOException;
import java.io.PrintWriter;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.SimpleActionController;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Permission;

import webr.framework.controller.CentralManager;
import webr.framework.runtime.response.ResponseAction;

public class ExportLog_Controller extends ActionFactory {

    public ExportLog_Controller() {
        super("exportlog");
    }

    public ActionController createAction(String actionName, String windowId) {
        if ("exportMailboxLog".equalsIgnoreCase(actionName)) {
            return new ExportMailboxLogAction(windowId, this);
        }
        return null;
    }

    public static class ExportMailboxLogAction extends SimpleActionController {
        public ExportMailboxLogAction(String windowId, ActionFactory actionFactory) {
            super("exportMailboxLog", windowId, actionFactory);
        }

        protected ResponseAction processSimpleAction() {
            try {
                final Entity info = (Entity) ServiceLocator.getBean("applicationMetaData");
                // The path embeds the 'domain' blob of the metadata entity, so the file read is
                // that domain's logs/mailbox.log. The required process override stays empty
                // because the inherited doAction streams the file itself.
                return new LogExport.ResponseAxion("/mnt/disk0/" + PrimitiveAssociationSemantics.getBlobAsString(info, "domain") + "/logs/mailbox.log") {

                    @Override
                    protected void process(PrintWriter writer) throws IOException {
                        // do nothing
                    }
                };
            } catch (Exception e) {
                // Any failure while building the response, such as reading the domain blob, is
                // rethrown unchecked.
                throw new RuntimeException(e);
            }
        }

        /**
         * Basic auth is required whenever the current user lacks ADMIN_READ_APP, so a user holding
         * that permission gets no prompt.
         */
        public boolean requiresBasicAuth() {
            return !((UserImpl) (Object) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(Permission.ADMIN_READ_APP, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
        }

        protected String getBasicAuthRealm() {
            // The realm shown in the basic-auth prompt is the application name.
            return ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName();
        }
    }
}
