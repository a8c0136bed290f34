package members;

/**
 * A member of the client's family account, as the family screen shows and edits it.
 */
public class FamilyMember {
}
