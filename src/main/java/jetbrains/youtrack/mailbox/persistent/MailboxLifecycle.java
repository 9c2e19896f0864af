/*
 * Tracks in memory which mailboxes are being fetched and whether a cancel was requested, using a
 * concurrent map in which no entry means idle. A fetch moves from idle to FETCHING in
 * startIfNotRunning, optionally from FETCHING to CANCELING in cancel, and back to idle in finish.
 * Each step is one atomic map operation, so two callers cannot both start the same mailbox.
 */
package jetbrains.youtrack.mailbox.persistent;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class MailboxLifecycle {

  private ConcurrentMap<Entity, State> mailboxes = new ConcurrentHashMap<Entity, State>();

  public enum State {
    FETCHING("mailbox.fetching"),
    CANCELING("mailbox.canceling");
    private String localizationId;

    private State(final String localizationId) {
      this.localizationId = localizationId;
    }

    public String getPresentation() {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(localizationId, new Object[0]);
    }
  }

  /**
   * Returns false when the mailbox is already fetching or canceling.
   */
  public boolean startIfNotRunning(final Entity mailbox) {
    final State currentState = mailboxes.putIfAbsent(mailbox, State.FETCHING);
    return currentState == null;
  }

  public boolean cancel(final Entity mailbox) {
    // Succeeds only from FETCHING; an idle or already-canceling mailbox gives false.
    return mailboxes.replace(mailbox, State.FETCHING, State.CANCELING);
  }

  public void finish(final Entity mailbox) {
    mailboxes.remove(mailbox);
  }

  public boolean isCanceling(final Entity mailbox) {
    final State currentState = mailboxes.get(mailbox);
    return equal(currentState, State.CANCELING);
  }

  public boolean isRunning(final Entity mailbox) {
    return mailboxes.containsKey(mailbox);
  }

  public String getStatus(final Entity mailbox) {
    final State state = mailboxes.get(mailbox);
    return state != null ? state.getPresentation() : null;
  }

  private static boolean equal(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }
}
