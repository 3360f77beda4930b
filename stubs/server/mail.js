// Stand-in for parse-server's mail (no mail service reaches this machine): each mail, with its
// verification or password-reset link, is appended to a file that a person can read (README.md).
const fs = require('fs');

module.exports = (file) => ({
  sendMail({ to, subject, text }) {
    fs.appendFileSync(file, `To: ${to}\nSubject: ${subject}\n\n${text}\n-----\n`);
    return Promise.resolve();
  },
});
