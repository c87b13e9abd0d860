package internet.request;

/**
 * The parameters of a paged list query (PagedQuery); it carries the same settings as a GET
 * builder.
 */
public class QBPagedRequestBuilder extends QBRequestGetBuilder {
}
