import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * The test classes in the order they share one running MIDlet: the first starts it without an
 * account.
 */
@RunWith ( Suite.class )
@Suite.SuiteClasses ( { StartJobsTest.class, MessageJobsTest.class, PostJobsTest.class, ServerJobsTest.class, RulesTest.class } )
public class AllTests
{
}
