/*
 * Persistent enumeration of four mail protocols, each constant carrying a protocol name and a
 * default port. run registers both the class instance and the enum container for the MailProtocol
 * type. Each constant's update passes its values to updateConstructor, which writes them only
 * while the entity is still new.
 */
package jetbrains.youtrack.mailbox.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.EnumConst;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class MailProtocolImpl extends BasePersistentClassImpl {
    private static String __ENTITY_TYPE__ = "MailProtocol";
    /**
     * The container lists the constants in the order POP, POPS, IMAP, IMAPS and references no
     * other enum containers.
     */
    public static final EnumConst.Container __CONTAINER__ = new EnumConst.Container() {
        public final EnumConst[] getAll() {
            return new EnumConst[]{POP, POPS, IMAP, IMAPS};
        }

        public final EnumConst.Container[] getReferencedEnums() {
            return new EnumConst.Container[]{};
        }

        public void initStaticVariables() {
        }
    };
    /**
     * Plain POP3 uses port 110; the POPS constant below uses pop3s on port 995.
     */
    public static final EnumConst POP = new EnumConst("POP", "MailProtocol", __CONTAINER__) {
        public final void update(Entity t) {
            updateConstructor("pop3", 110, t);
        }

    };
    public static final EnumConst POPS = new EnumConst("POPS", "MailProtocol", __CONTAINER__) {
        public final void update(Entity t) {
            updateConstructor("pop3s", 995, t);
        }

    };
    /**
     * Plain IMAP uses port 143; the IMAPS constant below uses imaps on port 993.
     */
    public static final EnumConst IMAP = new EnumConst("IMAP", "MailProtocol", __CONTAINER__) {
        public final void update(Entity t) {
            updateConstructor("imap", 143, t);
        }

    };
    public static final EnumConst IMAPS = new EnumConst("IMAPS", "MailProtocol", __CONTAINER__) {
        public final void update(Entity t) {
            updateConstructor("imaps", 993, t);
        }

    };

    public MailProtocolImpl() {
        super();
    }

    public void run() {
        DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
        DnqUtils.setPersistentEnumContainer(__ENTITY_TYPE__, __CONTAINER__);
    }

    @Override
    public String getDisplayName(Entity t) {
        super.getDisplayName(t);
        return (String) PrimitiveAssociationSemantics.get(t, "__ENUM_CONST_NAME__", String.class, null);
    }

    private static final String CLASS_SIMPLE_NAME = "MailProtocol";

    private static void updateConstructor(String name, int defaultPort, Entity t) {
        // Guarded by isNew, so an entity that already exists keeps its stored name and port. The
        // port is boxed to Integer for storage.
        if (EntityOperations.isNew(t)) {
            PrimitiveAssociationSemantics.set(t, "name", name, String.class);
            PrimitiveAssociationSemantics.set(t, "defaultPort", Integer.valueOf(defaultPort), Integer.class);
        }
    }
}
