package msh.app.lib;

/**
 * One address of a message and the field it stands in; equal when both type and address are.
 */
public record Participant(ParticipantType type, MailAddress mailAddress) {
}
