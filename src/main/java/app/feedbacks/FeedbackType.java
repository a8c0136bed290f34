package app.feedbacks;

/**
 * The ways to reach the service from the feedback screen: the dispatcher's phone, mail and the
 * messengers.
 */
public enum FeedbackType {
    PHONE,
    MAIL,
    WHATSAPP,
    VIBER,
    VK,
    TELEGRAM,
    OK,
    INSTAGRAM,
    FACEBOOK
}
