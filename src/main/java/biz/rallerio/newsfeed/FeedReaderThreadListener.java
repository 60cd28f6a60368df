/*
 * Callbacks for when feed processing threads go from none active to some active, and back again.
 */
package biz.rallerio.newsfeed;

public interface FeedReaderThreadListener {

    void feedReaderThreadStartsCheck();

    void feedReaderThreadEndsCheck();

}
