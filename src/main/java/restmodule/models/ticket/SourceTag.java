package restmodule.models.ticket;

import restmodule.models.BaseModel;

/**
 * Source tag of a new ticket (where the ticket was created from), given to the create-ticket call.
 */
public class SourceTag extends BaseModel {
}
